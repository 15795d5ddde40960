package com.lanvelix.powsybl.iidm.export.adn;

import java.util.ArrayList;
import java.util.List;

/**
 * ADN tap changer law: one step per tap, from the low tap upward.
 */
public class AdnLoi {

    private final int num;
    /**
     * The declared count, stored as given, apart from the steps list.
     */
    private final int nbSteps;
    private final List<Step> steps = new ArrayList<>();

    public AdnLoi(int num, int nbSteps) {
        this.num = num;
        this.nbSteps = nbSteps;
    }

    public int getNum() {
        return num;
    }

    public int getNbSteps() {
        return nbSteps;
    }

    public List<Step> getSteps() {
        // The list itself, not a copy: changes through it change the law.
        return steps;
    }

    /**
     * The loss angle is null when it is not computed, the phase shift (radians) for ratio steps.
     */
    public void addStep(float rho, float z, Float lossAngle, Float deph) {
        // Steps keep call order, so they must be added from the low tap upward.
        steps.add(new Step(rho, z, lossAngle, deph));
    }

    /**
     * Immutable: all fields are final and the constructor is private, so only addStep creates
     * steps.
     */
    public static final class Step {
        private final float rho;
        private final float z;
        private final Float lossAngle;
        private final Float deph;

        private Step(float rho, float z, Float lossAngle, Float deph) {
            this.rho = rho;
            this.z = z;
            this.lossAngle = lossAngle;
            this.deph = deph;
        }

        public float getRho() {
            return rho;
        }

        public float getZ() {
            return z;
        }

        public Float getLossAngle() {
            return lossAngle;
        }

        public Float getDeph() {
            return deph;
        }
    }
}
