package com.lanvelix.powsybl.iidm.export.adn;

import java.util.ArrayList;
import java.util.List;

/**
 * ADN reactive capability diagram: minimum and maximum Q at each P.
 */
public class AdnDiagrammeNP {

    private final int num;
    // each point is {p, minQ, maxQ}
    private final List<float[]> points = new ArrayList<>();

    public AdnDiagrammeNP(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }

    public void addPoint(float p, float minQ, float maxQ) {
        // Points stay in the order added; nothing here sorts them by p.
        points.add(new float[] {p, minQ, maxQ});
    }
}
