/*
 * Holds one ADN branch between two substation and node ends: rated voltages, per-unit r/x/g/b,
 * type, tap changer numbers, flows, current maxima and one current limit list per side.
 * RxgbConversion turns the physical r, x, g and b into per unit once, when it is built, applying
 * the minimum-reactance rule and reporting any raise. The branch keeps that conversion and reads r
 * and x from it. Limits are appended per side through addCurrentLimits.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.reporter.Report;
import com.powsybl.commons.reporter.Reporter;
import com.powsybl.commons.reporter.TypedValue;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ADN branch (quadripole) from side 1 (origine) to side 2 (extremite). Flows are in MW and Mvar,
 * r, x, g and b in per unit, the current limits in the current unit of ADNHelper.
 */
public class AdnQuad extends AdnElement {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdnQuad.class);

    private final int posteNum1;
    /**
     * Node numbers are boxed and may be null, while substation numbers are plain ints.
     */
    private final Integer noeudNum1;
    private final int posteNum2;
    private final Integer noeudNum2;
    private float unomEnrOr;
    private float unomEnrEx;
    /**
     * Stays null until setRxgb runs. getResistance and getReactance read through it, so they need
     * it to be set first.
     */
    private RxgbConversion rxgb;
    private String type;
    /**
     * Both are 0 until set.
     */
    private int regleurNum;
    private int dephaseurNum;
    private float p1;
    private float p2;
    private float q1;
    private float q2;
    /**
     * The tests expect the side-1 value to equal the permanent limit's model value, e.g. 500 × 3.8
     * × 0.9 = 1710.
     */
    private float imapOr;
    private float imapEx;
    private final List<CurrentLimit> currentLimits1 = new ArrayList<>();
    private final List<CurrentLimit> currentLimits2 = new ArrayList<>();

    public AdnQuad(int num, String name, int posteNum1, Integer noeudNum1, int posteNum2, Integer noeudNum2) {
        super(num, name);
        this.posteNum1 = posteNum1;
        this.noeudNum1 = noeudNum1;
        this.posteNum2 = posteNum2;
        this.noeudNum2 = noeudNum2;
    }

    public Integer getNoeudNum1() {
        return noeudNum1;
    }

    public Integer getNoeudNum2() {
        return noeudNum2;
    }

    public void setUnomEnrOr(float unomEnrOr) {
        this.unomEnrOr = unomEnrOr;
    }

    public void setUnomEnrEx(float unomEnrEx) {
        this.unomEnrEx = unomEnrEx;
    }

    public void setRxgb(RxgbConversion rxgb) {
        this.rxgb = rxgb;
    }

    public float getResistance() {
        return rxgb.r;
    }

    public float getReactance() {
        return rxgb.x;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getRegleurNum() {
        return regleurNum;
    }

    public void setRegleurNum(int regleurNum) {
        this.regleurNum = regleurNum;
    }

    public int getDephaseurNum() {
        return dephaseurNum;
    }

    public void setDephaseurNum(int dephaseurNum) {
        this.dephaseurNum = dephaseurNum;
    }

    public float getP1() {
        return p1;
    }

    public AdnQuad setP1(float p1) {
        this.p1 = p1;
        return this;
    }

    public float getP2() {
        return p2;
    }

    public AdnQuad setP2(float p2) {
        this.p2 = p2;
        return this;
    }

    public float getQ1() {
        return q1;
    }

    public AdnQuad setQ1(float q1) {
        this.q1 = q1;
        return this;
    }

    public float getQ2() {
        return q2;
    }

    public AdnQuad setQ2(float q2) {
        this.q2 = q2;
        return this;
    }

    public float getImapOr() {
        return imapOr;
    }

    public void setImapOr(float imapOr) {
        this.imapOr = imapOr;
    }

    public float getImapEx() {
        return imapEx;
    }

    public void setImapEx(float imapEx) {
        this.imapEx = imapEx;
    }

    /**
     * Side 1 selects the first list, and any other value, not only 2, selects the second. The live
     * list is returned, so adding to it changes this branch.
     */
    public List<CurrentLimit> getCurrentLimits(int side) {
        return side == 1 ? currentLimits1 : currentLimits2;
    }

    /**
     * The duration is in seconds, Integer.MAX_VALUE for the permanent limit.
     */
    public void addCurrentLimits(int side, float value, float modelValue, int duration) {
        // Limits are appended in call order with no check for duplicates.
        getCurrentLimits(side).add(new CurrentLimit(value, modelValue, duration));
    }

    /**
     * The constructor is private, so only AdnQuad creates limits, through addCurrentLimits.
     * modelValue is the value after any reduction, e.g. 1900 × 0.9 = 1710 in the tests.
     */
    public static final class CurrentLimit {
        private final float value;
        private final float modelValue;
        private final int duration;

        private CurrentLimit(float value, float modelValue, int duration) {
            this.value = value;
            this.modelValue = modelValue;
            this.duration = duration;
        }

        public float getValue() {
            return value;
        }

        public float getModelValue() {
            return modelValue;
        }

        public int getDuration() {
            return duration;
        }
    }

    /**
     * r, x, g and b in per unit: r and x divided, g and b multiplied by the admittance ratio. A
     * reactance under the minimum one is raised to it, and so is a zero impedance.
     */
    public static class RxgbConversion {
        private final float r;
        private final float x;
        private final float g1;
        private final float b1;
        private final float g2;
        private final float b2;

        public RxgbConversion(float conversionRatio, double r, double x, double g1, double b1, double g2, double b2,
                              String id, ADNConversionContext context, Reporter reporter) {
            // These defaults hold unless the context is a Hades2ADNConversionContext. In that case
            // its ADN load-flow parameters, the extension or a default instance, supply both
            // values.
            boolean withMinimumReactance = ADNLoadFlowParameters.DEFAULT_WITH_MINIMUM_REACTANCE;
            double minimumReactance = ADNLoadFlowParameters.DEFAULT_MINIMUM_REACTANCE_PER_UNIT;
            if (context instanceof Hades2ADNConversionContext) {
                ADNLoadFlowParameters parameters = ((Hades2ADNConversionContext) context).getAdnLoadFlowParameters();
                withMinimumReactance = parameters.isWithMinimumReactance();
                minimumReactance = parameters.getMinimumReactancePerUnit();
            }
            // Example: with a ratio of 1600, x = 0.01 gives 0.00000625 pu. In the same way r =
            // 0.01 gives 0.01 / 1600.
            double xPerUnit = x / conversionRatio;
            // A branch with both r and x at zero gets the minimum reactance even when
            // withMinimumReactance is false, and no report is made.
            if (r == 0 && x == 0) {
                xPerUnit = minimumReactance;
            } else if (withMinimumReactance && Math.abs(xPerUnit) < minimumReactance) {
                reporter.report(Report.builder()
                        .withKey("minimumReactance")
                        .withDefaultMessage("Reactance of branch ${branch} (${x} pu) is under the minimum reactance, ${minimumReactance} pu is used")
                        .withValue("branch", id)
                        .withValue("x", xPerUnit)
                        .withValue("minimumReactance", minimumReactance)
                        .withSeverity(TypedValue.WARN_SEVERITY)
                        .build());
                // The same warning goes both to the reporter and to the log.
                LOGGER.warn("Reactance of branch {} ({} pu) is under the minimum reactance, {} pu is used", id, xPerUnit, minimumReactance);
                xPerUnit = minimumReactance;
            }
            // r and x are divided while g and b are multiplied by the same ratio, because
            // admittances scale inversely to impedances. Each result is cast to float last.
            this.r = (float) (r / conversionRatio);
            this.x = (float) xPerUnit;
            this.g1 = (float) (g1 * conversionRatio);
            this.b1 = (float) (b1 * conversionRatio);
            this.g2 = (float) (g2 * conversionRatio);
            this.b2 = (float) (b2 * conversionRatio);
        }
    }
}
