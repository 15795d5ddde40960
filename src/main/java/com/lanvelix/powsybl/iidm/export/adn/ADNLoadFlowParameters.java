/*
 * Holds the ADN load flow solver options as an extension attached to a LoadFlowParameters object,
 * with every field starting at its DEFAULT_ constant. Values arrive through the chainable setters
 * or through the two static load methods. The ModuleConfig variant reads each key by type, turns
 * it back into text and hands a map to the Map variant. The Map variant parses that text and calls
 * the same setters, so any check in a setter also runs while loading. The limit-reduction list is
 * the one structured setting: it arrives as JSON text and is queried by nominal voltage and
 * acceptable duration for a reduction factor, which is 1 when nothing matches.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.powsybl.commons.PowsyblException;
import com.powsybl.commons.config.ModuleConfig;
import com.powsybl.commons.extensions.AbstractExtension;
import com.powsybl.commons.json.JsonUtil;
import com.powsybl.loadflow.LoadFlowParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Parameters for ADN loadflow.
 *
 * Note: dcApproxType, dcCosphi, dcVoltageInitMode, dcVoltageCoeff400, dcVoltageCoeff225,
 * nbMaxIterations, nbMaxVoltageRegulationSwitch, logLevel, normEpsilon, balanceNormEpsilon,
 * minBusesNbInConnectedComponent, nbThreads, maxRealisticVoltage,
 * minRealisticVoltage, detectPermanentLimitViolation, anglePerte
 * can be read from a config (using 'load' method).
 *
 * <p>
 * Specific ADN parameters can be loaded into a LoadFlowParameters object using the extension 'ADNLoadFlowParameters' if ADN is chosen as the loadflow implementation.
 * </p>
 *
 */
public class ADNLoadFlowParameters extends AbstractExtension<LoadFlowParameters> {

    /**
     * Fixed text values for the string-typed settings. The setters store any non-null string they
     * get, so nothing in this class limits a mode to these values. They serve as the defaults
     * below and as names callers can pass.
     */
    public static final String V_CALCULE = "V_CALCULE";
    public static final String V_NORMALISE_NAC = "V_NORMALISE_NAC";
    public static final String V_NORMALISE_NDC = "V_NORMALISE_NDC";
    public static final String COURANT_CONTINU = "COURANT_CONTINU";
    public static final String AVEC_ADMITTANCE = "AVEC_ADMITTANCE";
    public static final String DEV_EN_TETA = "DEV_EN_TETA";
    public static final String SIMU_REG_HORS_NR = "SIMU_REG_HORS_NR";
    public static final String SIMU_REG_DANS_NR = "SIMU_REG_DANS_NR";
    public static final String SIMU_REG_HORS_LF = "SIMU_REG_HORS_LF";
    public static final String PAS = "PAS";
    public static final String EXPERT = "EXPERT";
    public static final String DEBUG = "DEBUG";
    public static final String BILAN_400 = "BILAN_400";
    public static final String BILAN_225_400 = "BILAN_225_400";
    public static final String NO_DEBUG = "NO_DEBUG";
    public static final String ES_LF = "ES_LF";
    public static final String ES_AS = "ES_AS";
    public static final String ETATS_INTERMEDIAIRES = "ETATS_INTERMEDIAIRES";
    public static final String RLU = "RLU";
    public static final String KLU = "KLU";
    public static final String PROD = "PROD";
    public static final String CONSO = "CONSO";
    public static final String NO = "NO";
    public static final String PLAN_UNIFORME = "PLAN_UNIFORME";
    public static final String MODELE_PRECEDENT = "MODELE_PRECEDENT";
    public static final String PHASE_DCLF = "PHASE_DCLF";
    public static final String PAS_HOMOTHETIQUE = "PAS_HOMOTHETIQUE";
    public static final String PAS_OPTIMAL = "PAS_OPTIMAL";
    public static final String PAS_HOMOTHETIQUE_PUIS_OPTIMAL = "PAS_HOMOTHETIQUE_PUIS_OPTIMAL";


    /**
     * Property keys, one per setting. The same constant is the key read by both load methods,
     * listed by getSpecificParametersNames and printed by toString. Renaming a value here
     * therefore changes the configuration key in all of those places at once.
     */
    public static final String DC_APPROX_TYPE = "dcApproxType";
    public static final String DC_COSPHI = "dcCosphi";
    public static final String DC_VOLTAGE_INIT_MODE = "dcVoltageInitMode";
    public static final String DC_VOLTAGE_COEFF_400 = "dcVoltageCoeff400";
    public static final String DC_VOLTAGE_COEFF_225 = "dcVoltageCoeff225";
    public static final String NB_MAX_ITERATIONS = "nbMaxIterations";
    public static final String LOG_LEVEL = "logLevel";
    public static final String NORM_EPSILON = "normEpsilon";
    public static final String BALANCE_NORM_EPSILON = "balanceNormEpsilon";
    public static final String MIN_BUSES_NB_IN_CONNECTED_COMPONENT = "minBusesNbInConnectedComponent";
    public static final String NB_THREADS = "nbThreads";
    public static final String MAX_REALISTIC_VOLTAGE = "maxRealisticVoltage";
    public static final String MIN_REALISTIC_VOLTAGE = "minRealisticVoltage";
    public static final String DETECT_PERMANENT_LIMIT_VIOLATION = "detectPermanentLimitViolation";
    public static final String LIMIT_REDUCTIONS = "limitReductions";
    public static final String WRITE_STATE = "writeState";
    public static final String OLD_JACOBIAN_COMPUTATION = "oldJacobianComputation";
    public static final String DEBUG_MODE = "debugMode";
    public static final String LU_FACTORIZATION_MODE = "luFactorizationMode";
    public static final String ANGLE_PERTE = "anglePerte";
    public static final String WITH_MINIMUM_REACTANCE = "withMinimumReactance";
    public static final String MINIMUM_REACTANCE_PER_UNIT = "minimumReactancePerUnit";
    public static final String TRANSFORMER_VOLTAGE_CONTROL_SIMULATION_MODE = "transformerVoltageControlSimulationMode";
    public static final String SVC_REGULATION_ON = "svcRegulationOn";
    public static final String REMOTE_VOLTAGE_GENERATORS = "remoteVoltageGenerators";
    public static final String NB_MAX_VOLTAGE_REGULATION_SWITCH = "nbMaxVoltageRegulationSwitch";
    public static final String SLACK_NODE_DETERMINATION_MODE = "slackNodeDeterminationMode";
    public static final String BILAN_PV = "bilanPV";
    public static final String DISTRIBUTE_SLACK_AT_BOUNDARIES = "distributeSlackAtBoundaries";

    /**
     * Each default is the starting value of its field and stays in place for any setting a load
     * call does not supply. Neither these constants nor the numeric setters are range-checked, so
     * values such as -1 for nbMaxIterations or normEpsilon are stored and passed on unchanged.
     */
    public static final String DEFAULT_DC_APPROX_TYPE = COURANT_CONTINU;
    public static final float DEFAULT_DC_COSPHI = 1;
    public static final String DEFAULT_DC_VOLTAGE_INIT_MODE = V_NORMALISE_NDC;
    public static final float DEFAULT_DC_VOLTAGE_COEFF_400 = 1.f;
    public static final float DEFAULT_DC_VOLTAGE_COEFF_225 = 1.f;
    public static final int DEFAULT_NB_MAX_ITERATIONS = -1;
    public static final String DEFAULT_LOG_LEVEL = DEBUG;
    public static final float DEFAULT_NORM_EPSILON = -1;
    public static final float DEFAULT_BALANCE_NORM_EPSILON = -1;
    public static final int DEFAULT_MIN_BUSES_NB_IN_CONNECTED_COMPONENT = 1;
    public static final int DEFAULT_NB_THREADS = 1;
    public static final float DEFAULT_MAX_REALISTIC_VOLTAGE = 150;
    public static final float DEFAULT_MIN_REALISTIC_VOLTAGE = 50;
    public static final boolean DEFAULT_DETECT_PERMANENT_LIMIT_VIOLATION = false;
    public static final boolean DEFAULT_WRITE_STATE = false;
    public static final boolean DEFAULT_OLD_JACOBIAN_COMPUTATION = false;
    public static final String DEFAULT_DEBUG_MODE = NO_DEBUG;
    public static final String DEFAULT_LU_FACTORISATION_MODE = RLU;
    public static final boolean DEFAULT_ANGLE_PERTE = true;
    public static final boolean DEFAULT_WITH_MINIMUM_REACTANCE = true;
    /**
     * Positive, in line with setMinimumReactancePerUnit, which rejects zero and anything below it.
     */
    public static final double DEFAULT_MINIMUM_REACTANCE_PER_UNIT = 0.000625;
    public static final String DEFAULT_TRANSFORMER_VOLTAGE_CONTROL_SIMULATION_MODE = SIMU_REG_HORS_NR;
    public static final boolean DEFAULT_SVC_REGULATION_ON = true;
    public static final boolean DEFAULT_REMOTE_VOLTAGE_GENERATORS = true;
    public static final int DEFAULT_NB_MAX_VOLTAGE_REGULATION_SWITCH = -1;
    public static final String DEFAULT_SLACK_NODE_DETERMINATION_MODE = BILAN_400;
    public static final boolean DEFAULT_BILAN_PV = false;
    public static final boolean DEFAULT_DISTRIBUTE_SLACK_AT_BOUNDARIES = false;

    /**
     * Each field starts at its default constant, so the no-argument constructor and both load
     * methods begin from a fully defaulted object and only overwrite what is supplied.
     */
    private String dcVoltageInitMode = DEFAULT_DC_VOLTAGE_INIT_MODE;
    private String dcApproxType = DEFAULT_DC_APPROX_TYPE;
    private float dcCosphi = DEFAULT_DC_COSPHI;
    private float dcVoltageCoeff400 = DEFAULT_DC_VOLTAGE_COEFF_400;
    private float dcVoltageCoeff225 = DEFAULT_DC_VOLTAGE_COEFF_225;
    private int nbMaxIterations = DEFAULT_NB_MAX_ITERATIONS;
    private String logLevel = DEFAULT_LOG_LEVEL;
    private float normEpsilon = DEFAULT_NORM_EPSILON;
    private float balanceNormEpsilon = DEFAULT_BALANCE_NORM_EPSILON;
    private int minBusesNbInConnectedComponent = DEFAULT_MIN_BUSES_NB_IN_CONNECTED_COMPONENT;
    private int nbThreads = DEFAULT_NB_THREADS;
    private float maxRealisticVoltage = DEFAULT_MAX_REALISTIC_VOLTAGE;
    private float minRealisticVoltage = DEFAULT_MIN_REALISTIC_VOLTAGE;
    private boolean detectPermanentLimitViolation = DEFAULT_DETECT_PERMANENT_LIMIT_VIOLATION;
    /**
     * Reduction entries, searched in list order by getLimitReductionParameters. The list is empty
     * by default, and then every permanent and temporary reduction lookup returns 1.
     */
    private List<ADNLimitReductionsParameters> limitReductions = new ArrayList<>();
    private boolean writeState = DEFAULT_WRITE_STATE;
    private boolean oldJacobianComputation = DEFAULT_OLD_JACOBIAN_COMPUTATION;
    private String debugMode = DEFAULT_DEBUG_MODE;
    private String luFactorizationMode = DEFAULT_LU_FACTORISATION_MODE;
    private boolean anglePerte = DEFAULT_ANGLE_PERTE;
    private boolean withMinimumReactance = DEFAULT_WITH_MINIMUM_REACTANCE;
    private double minimumReactancePerUnit = DEFAULT_MINIMUM_REACTANCE_PER_UNIT;
    private String transformerVoltageControlSimulationMode = DEFAULT_TRANSFORMER_VOLTAGE_CONTROL_SIMULATION_MODE;
    private boolean svcRegulationOn = DEFAULT_SVC_REGULATION_ON;
    private boolean remoteVoltageGenerators = DEFAULT_REMOTE_VOLTAGE_GENERATORS;
    private int nbMaxVoltageRegulationSwitch = DEFAULT_NB_MAX_VOLTAGE_REGULATION_SWITCH;
    private String slackNodeDeterminationMode = DEFAULT_SLACK_NODE_DETERMINATION_MODE;
    private boolean bilanPV = DEFAULT_BILAN_PV;
    private boolean distributeSlackAtBoundaries = DEFAULT_DISTRIBUTE_SLACK_AT_BOUNDARIES;

    /**
     * Leaves every setting at the defaults given in the field initializers.
     */
    public ADNLoadFlowParameters() {
    }

    /**
     * Copy constructor.
     */
    public ADNLoadFlowParameters(ADNLoadFlowParameters other) {
        // Fails fast on a null source. Scalar and string fields are copied by value, and strings
        // cannot change, so the copy and the source can afterwards be modified independently.
        Objects.requireNonNull(other);
        this.dcVoltageInitMode = other.dcVoltageInitMode;
        this.dcApproxType = other.dcApproxType;
        this.dcCosphi = other.dcCosphi;
        this.dcVoltageCoeff400 = other.dcVoltageCoeff400;
        this.dcVoltageCoeff225 = other.dcVoltageCoeff225;
        this.nbMaxIterations = other.nbMaxIterations;
        this.logLevel = other.logLevel;
        this.normEpsilon = other.normEpsilon;
        this.balanceNormEpsilon = other.balanceNormEpsilon;
        this.minBusesNbInConnectedComponent = other.minBusesNbInConnectedComponent;
        this.nbThreads = other.nbThreads;
        this.maxRealisticVoltage = other.maxRealisticVoltage;
        this.minRealisticVoltage = other.minRealisticVoltage;
        this.detectPermanentLimitViolation = other.detectPermanentLimitViolation;
        // A new list is built so that adding to or replacing the list on one object does not
        // affect the other. The ADNLimitReductionsParameters elements themselves are shared, not
        // duplicated.
        this.limitReductions = Lists.newArrayList(other.limitReductions);
        this.writeState = other.writeState;
        this.oldJacobianComputation = other.oldJacobianComputation;
        this.debugMode = other.debugMode;
        this.luFactorizationMode = other.luFactorizationMode;
        this.anglePerte = other.anglePerte;
        this.withMinimumReactance = other.withMinimumReactance;
        this.minimumReactancePerUnit = other.minimumReactancePerUnit;
        this.transformerVoltageControlSimulationMode = other.transformerVoltageControlSimulationMode;
        this.svcRegulationOn = other.svcRegulationOn;
        this.remoteVoltageGenerators = other.remoteVoltageGenerators;
        this.nbMaxVoltageRegulationSwitch = other.nbMaxVoltageRegulationSwitch;
        this.slackNodeDeterminationMode = other.slackNodeDeterminationMode;
        this.bilanPV = other.bilanPV;
        this.distributeSlackAtBoundaries = other.distributeSlackAtBoundaries;
    }

    @Override
    public String getName() {
        // Constant extension name for this parameter set. It is written out as a literal, so
        // renaming the class would not change it.
        return "ADNLoadFlowParameters";
    }

    public boolean isSvcRegulationOn() {
        return svcRegulationOn;
    }

    /**
     * Setters return this so calls can be chained, for example new
     * ADNLoadFlowParameters().setNbThreads(4).setLogLevel(EXPERT).
     */
    public ADNLoadFlowParameters setSvcRegulationOn(boolean svcRegulationOn) {
        this.svcRegulationOn = svcRegulationOn;
        return this;
    }

    public String getDcVoltageInitMode() {
        return dcVoltageInitMode;
    }

    public ADNLoadFlowParameters setDcVoltageInitMode(String dcVoltageInitMode) {
        // String settings reject null with a NullPointerException. This also keeps toString
        // working, since the ImmutableMap it builds cannot hold null values.
        this.dcVoltageInitMode = Objects.requireNonNull(dcVoltageInitMode);
        return this;
    }

    public String getDcApproxType() {
        return dcApproxType;
    }

    public ADNLoadFlowParameters setDcApproxType(String dcApproxType) {
        this.dcApproxType = Objects.requireNonNull(dcApproxType);
        return this;
    }

    public float getDcCosphi() {
        return dcCosphi;
    }

    public ADNLoadFlowParameters setDcCosphi(float dcCosphi) {
        // Numeric setters store the value as given, with no range or sign check.
        this.dcCosphi = dcCosphi;
        return this;
    }

    public float getDcVoltageCoeff400() {
        return dcVoltageCoeff400;
    }

    public ADNLoadFlowParameters setDcVoltageCoeff400(float dcVoltageCoeff400) {
        this.dcVoltageCoeff400 = dcVoltageCoeff400;
        return this;
    }

    public float getDcVoltageCoeff225() {
        return dcVoltageCoeff225;
    }

    public ADNLoadFlowParameters setDcVoltageCoeff225(float dcVoltageCoeff225) {
        this.dcVoltageCoeff225 = dcVoltageCoeff225;
        return this;
    }

    public String getTransformerVoltageControlSimulationMode() {
        return transformerVoltageControlSimulationMode;
    }

    public ADNLoadFlowParameters setTransformerVoltageControlSimulationMode(String transformerVoltageControlSimulationMode) {
        this.transformerVoltageControlSimulationMode = Objects.requireNonNull(transformerVoltageControlSimulationMode);
        return this;
    }

    public int getNbMaxIterations() {
        return nbMaxIterations;
    }

    public ADNLoadFlowParameters setNbMaxIterations(int nbMaxIterations) {
        this.nbMaxIterations = nbMaxIterations;
        return this;
    }

    public int getNbMaxVoltageRegulationSwitch() {
        return nbMaxVoltageRegulationSwitch;
    }

    public ADNLoadFlowParameters setNbMaxVoltageRegulationSwitch(int nbMaxVoltageRegulationSwitch) {
        this.nbMaxVoltageRegulationSwitch = nbMaxVoltageRegulationSwitch;
        return this;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public ADNLoadFlowParameters setLogLevel(String logLevel) {
        this.logLevel = Objects.requireNonNull(logLevel);
        return this;
    }

    public float getNormEpsilon() {
        return normEpsilon;
    }

    public ADNLoadFlowParameters setNormEpsilon(float normEpsilon) {
        this.normEpsilon = normEpsilon;
        return this;
    }

    public float getBalanceNormEpsilon() {
        return balanceNormEpsilon;
    }

    public ADNLoadFlowParameters setBalanceNormEpsilon(float balanceNormEpsilon) {
        this.balanceNormEpsilon = balanceNormEpsilon;
        return this;
    }

    public int getMinBusesNbInConnectedComponent() {
        return minBusesNbInConnectedComponent;
    }

    public ADNLoadFlowParameters setMinBusesNbInConnectedComponent(int minBusesNbInConnectedComponent) {
        this.minBusesNbInConnectedComponent = minBusesNbInConnectedComponent;
        return this;
    }

    public int getNbThreads() {
        return nbThreads;
    }

    public ADNLoadFlowParameters setNbThreads(int nbThreads) {
        this.nbThreads = nbThreads;
        return this;
    }

    public String getSlackNodeDeterminationMode() {
        return slackNodeDeterminationMode;
    }

    public ADNLoadFlowParameters setSlackNodeDeterminationMode(String slackNodeDeterminationMode) {
        this.slackNodeDeterminationMode = Objects.requireNonNull(slackNodeDeterminationMode);
        return this;
    }

    public float getMaxRealisticVoltage() {
        return maxRealisticVoltage;
    }

    public ADNLoadFlowParameters setMaxRealisticVoltage(float maxRealisticVoltage) {
        this.maxRealisticVoltage = maxRealisticVoltage;
        return this;
    }

    public float getMinRealisticVoltage() {
        return minRealisticVoltage;
    }

    public ADNLoadFlowParameters setMinRealisticVoltage(float minRealisticVoltage) {
        this.minRealisticVoltage = minRealisticVoltage;
        return this;
    }

    public boolean isDetectPermanentLimitViolation() {
        return detectPermanentLimitViolation;
    }

    public ADNLoadFlowParameters setDetectPermanentLimitViolation(boolean detectPermanentLimitViolation) {
        this.detectPermanentLimitViolation = detectPermanentLimitViolation;
        return this;
    }

    public boolean isWriteState() {
        return writeState;
    }

    public ADNLoadFlowParameters setWriteState(boolean writeState) {
        this.writeState = writeState;
        return this;
    }

    public boolean isOldJacobianComputation() {
        return oldJacobianComputation;
    }

    public ADNLoadFlowParameters setOldJacobianComputation(boolean oldJacobianComputation) {
        this.oldJacobianComputation = oldJacobianComputation;
        return this;
    }

    public String getDebugMode() {
        return debugMode;
    }

    public ADNLoadFlowParameters setDebugMode(String debugMode) {
        this.debugMode = Objects.requireNonNull(debugMode);
        return this;
    }

    public String getLuFactorizationMode() {
        return luFactorizationMode;
    }

    public ADNLoadFlowParameters setLuFactorizationMode(String luFactorizationMode) {
        this.luFactorizationMode = Objects.requireNonNull(luFactorizationMode);
        return this;
    }

    public List<ADNLimitReductionsParameters> getLimitReductions() {
        // Returns a read-only view rather than a copy. Callers cannot modify the list through this
        // result, but later changes to the list that was passed to setLimitReductions still show
        // through.
        return Collections.unmodifiableList(limitReductions);
    }

    public ADNLoadFlowParameters setLimitReductions(List<ADNLimitReductionsParameters> limitReductions) {
        // Stores the caller's list itself, not a copy, so later changes made by the caller alter
        // the reductions this object reports. Null is rejected.
        this.limitReductions = Objects.requireNonNull(limitReductions);
        return this;
    }

    /**
     * Scans entries in list order and returns the first one whose matches accepts the nominal
     * voltage, or an empty Optional when none does. When several entries accept the same voltage,
     * only the earliest is ever used.
     */
    public Optional<ADNLimitReductionsParameters> getLimitReductionParameters(float nominalVoltage) {
        return limitReductions.stream()
                .filter(l -> l.matches(nominalVoltage))
                .findFirst();
    }

    /**
     * Falls back to 1 when no entry matches. For example, with the default empty list,
     * getPermanentLimitReduction(400f) returns 1.0.
     */
    public float getPermanentLimitReduction(float nominalVoltage) {
        return getLimitReductionParameters(nominalVoltage)
                .map(ADNLimitReductionsParameters::getPermanent)
                .orElse(1.f);
    }

    public float getTemporaryLimitReduction(float nominalVoltage, int acceptableDuration) {
        // A duration of Integer.MAX_VALUE is routed to the permanent lookup. For example,
        // getTemporaryLimitReduction(225f, Integer.MAX_VALUE) returns exactly what
        // getPermanentLimitReduction(225f) returns.
        if (acceptableDuration == Integer.MAX_VALUE) {
            return getPermanentLimitReduction(nominalVoltage);
        }
        // Two-stage search: first pick the first entry matching the nominal voltage, then the
        // first of its temporaries matching the duration. There is no fallback to the permanent
        // value. If the voltage entry is found but none of its temporaries matches, or it has
        // none, the result is 1.0. A null temporaries list also gives 1.0, because Optional.map
        // turns a null result into an empty Optional.
        return getLimitReductionParameters(nominalVoltage)
                .map(ADNLimitReductionsParameters::getTemporaries)
                .flatMap(limits -> limits.stream()
                        .filter(l -> l.matches(acceptableDuration))
                        .findFirst()
                        .map(ADNTemporaryLimitParameters::getReduction)
                ).orElse(1.f);
    }

    /**
     * Although deprecated, this value is still read by both load methods, copied by the copy
     * constructor and printed by toString. Removing it means editing all of those as well.
     */
    @Deprecated
    public boolean isAnglePerte() {
        return anglePerte;
    }

    @Deprecated
    public ADNLoadFlowParameters setAnglePerte(boolean anglePerte) {
        this.anglePerte = anglePerte;
        return this;
    }

    @Deprecated
    public boolean isWithMinimumReactance() {
        return withMinimumReactance;
    }

    @Deprecated
    public ADNLoadFlowParameters setWithMinimumReactance(boolean withMinimumReactance) {
        this.withMinimumReactance = withMinimumReactance;
        return this;
    }

    @Deprecated
    public double getMinimumReactancePerUnit() {
        return minimumReactancePerUnit;
    }

    @Deprecated
    public ADNLoadFlowParameters setMinimumReactancePerUnit(double minimumReactancePerUnit) {
        // Only strictly positive values are stored. Zero or a negative value throws
        // IllegalArgumentException and leaves the current value unchanged. The same check runs
        // when load reads this key, so a bad configured value makes loading fail.
        if (minimumReactancePerUnit <= 0) {
            throw new IllegalArgumentException("Unexpected value for minimum reactance per unit: " + minimumReactancePerUnit + " <= 0 (should be > 0)");
        }
        this.minimumReactancePerUnit = minimumReactancePerUnit;
        return this;
    }

    public boolean isRemoteVoltageGenerators() {
        return remoteVoltageGenerators;
    }

    public ADNLoadFlowParameters setRemoteVoltageGenerators(boolean remoteVoltageGenerators) {
        this.remoteVoltageGenerators = remoteVoltageGenerators;
        return this;
    }

    public boolean isBilanPV() {
        return bilanPV;
    }

    public ADNLoadFlowParameters setBilanPV(boolean bilanPV) {
        this.bilanPV = bilanPV;
        return this;
    }

    public boolean distributeSlackAtBoundaries() {
        return distributeSlackAtBoundaries;
    }

    public ADNLoadFlowParameters setDistributeSlackAtBoundaries(boolean distributeSlackAtBoundaries) {
        this.distributeSlackAtBoundaries = distributeSlackAtBoundaries;
        return this;
    }

    /**
     * Reads each known key from the module configuration with a typed getter and puts only the
     * present ones into a map. It then delegates to load(Map), so parsing and setter checks live
     * in one place. A null config yields an object with every default.
     */
    public static ADNLoadFlowParameters load(ModuleConfig config) {
        Map<String, String> properties = new HashMap<>();
        if (config != null) {
            config.getOptionalStringProperty(DC_VOLTAGE_INIT_MODE).ifPresent(value -> properties.put(DC_VOLTAGE_INIT_MODE, value));
            config.getOptionalStringProperty(DC_APPROX_TYPE).ifPresent(value -> properties.put(DC_APPROX_TYPE, value));
            // Typed getters hand back parsed values, and String.valueOf turns them back into text
            // for load(Map) to parse a second time. A float such as 0.95 becomes "0.95" and parses
            // back to the same float, so the round trip keeps the value.
            config.getOptionalFloatProperty(DC_COSPHI).ifPresent(value -> properties.put(DC_COSPHI, String.valueOf(value)));
            config.getOptionalFloatProperty(DC_VOLTAGE_COEFF_400).ifPresent(value -> properties.put(DC_VOLTAGE_COEFF_400, String.valueOf(value)));
            config.getOptionalFloatProperty(DC_VOLTAGE_COEFF_225).ifPresent(value -> properties.put(DC_VOLTAGE_COEFF_225, String.valueOf(value)));
            config.getOptionalIntProperty(NB_MAX_ITERATIONS).ifPresent(value -> properties.put(NB_MAX_ITERATIONS, String.valueOf(value)));
            config.getOptionalStringProperty(LOG_LEVEL).ifPresent(value -> properties.put(LOG_LEVEL, value));
            config.getOptionalFloatProperty(NORM_EPSILON).ifPresent(value -> properties.put(NORM_EPSILON, String.valueOf(value)));
            config.getOptionalFloatProperty(BALANCE_NORM_EPSILON).ifPresent(value -> properties.put(BALANCE_NORM_EPSILON, String.valueOf(value)));
            config.getOptionalIntProperty(MIN_BUSES_NB_IN_CONNECTED_COMPONENT).ifPresent(value -> properties.put(MIN_BUSES_NB_IN_CONNECTED_COMPONENT, String.valueOf(value)));
            config.getOptionalIntProperty(NB_THREADS).ifPresent(value -> properties.put(NB_THREADS, String.valueOf(value)));
            config.getOptionalFloatProperty(MAX_REALISTIC_VOLTAGE).ifPresent(value -> properties.put(MAX_REALISTIC_VOLTAGE, String.valueOf(value)));
            config.getOptionalFloatProperty(MIN_REALISTIC_VOLTAGE).ifPresent(value -> properties.put(MIN_REALISTIC_VOLTAGE, String.valueOf(value)));
            // Booleans are stored as "true" or "false" via toString, the exact forms that
            // Boolean.parseBoolean reads back.
            config.getOptionalBooleanProperty(DETECT_PERMANENT_LIMIT_VIOLATION).ifPresent(value -> properties.put(DETECT_PERMANENT_LIMIT_VIOLATION, value.toString()));
            // Limit reductions are taken as raw text, expected to be JSON, and are only parsed
            // inside load(Map).
            config.getOptionalStringProperty(LIMIT_REDUCTIONS).ifPresent(value -> properties.put(LIMIT_REDUCTIONS, value));
            config.getOptionalBooleanProperty(WRITE_STATE).ifPresent(value -> properties.put(WRITE_STATE, value.toString()));
            config.getOptionalBooleanProperty(OLD_JACOBIAN_COMPUTATION).ifPresent(value -> properties.put(OLD_JACOBIAN_COMPUTATION, value.toString()));
            config.getOptionalStringProperty(DEBUG_MODE).ifPresent(value -> properties.put(DEBUG_MODE, value));
            config.getOptionalStringProperty(LU_FACTORIZATION_MODE).ifPresent(value -> properties.put(LU_FACTORIZATION_MODE, value));
            config.getOptionalBooleanProperty(ANGLE_PERTE).ifPresent(value -> properties.put(ANGLE_PERTE, value.toString()));
            config.getOptionalBooleanProperty(WITH_MINIMUM_REACTANCE).ifPresent(value -> properties.put(WITH_MINIMUM_REACTANCE, value.toString()));
            // Read as a double to match the field type. The value still passes through
            // setMinimumReactancePerUnit later, which rejects anything at or below zero.
            config.getOptionalDoubleProperty(MINIMUM_REACTANCE_PER_UNIT).ifPresent(value -> properties.put(MINIMUM_REACTANCE_PER_UNIT, String.valueOf(value)));
            config.getOptionalStringProperty(TRANSFORMER_VOLTAGE_CONTROL_SIMULATION_MODE).ifPresent(value -> properties.put(TRANSFORMER_VOLTAGE_CONTROL_SIMULATION_MODE, value));
            config.getOptionalBooleanProperty(SVC_REGULATION_ON).ifPresent(value -> properties.put(SVC_REGULATION_ON, value.toString()));
            config.getOptionalBooleanProperty(REMOTE_VOLTAGE_GENERATORS).ifPresent(value -> properties.put(REMOTE_VOLTAGE_GENERATORS, value.toString()));
            config.getOptionalIntProperty(NB_MAX_VOLTAGE_REGULATION_SWITCH).ifPresent(value -> properties.put(NB_MAX_VOLTAGE_REGULATION_SWITCH, String.valueOf(value)));
            config.getOptionalStringProperty(SLACK_NODE_DETERMINATION_MODE).ifPresent(value -> properties.put(SLACK_NODE_DETERMINATION_MODE, value));
            config.getOptionalBooleanProperty(BILAN_PV).ifPresent(value -> properties.put(BILAN_PV, value.toString()));
            config.getOptionalBooleanProperty(DISTRIBUTE_SLACK_AT_BOUNDARIES).ifPresent(value -> properties.put(DISTRIBUTE_SLACK_AT_BOUNDARIES, value.toString()));
        }
        return load(properties);
    }

    /**
     * Builds a default object and overwrites only the settings whose key maps to a non-null value;
     * unknown keys are ignored. Numeric text goes through Integer.parseInt, Float.parseFloat or
     * Double.parseDouble, which throw NumberFormatException on malformed text such as "abc".
     * Boolean.parseBoolean never fails and treats anything other than "true", in any letter case,
     * as false: "yes" gives false.
     */
    public static ADNLoadFlowParameters load(Map<String, String> properties) {
        Objects.requireNonNull(properties);
        ADNLoadFlowParameters parameters = new ADNLoadFlowParameters();
        // ofNullable makes a key mapped to null behave like a missing key, so the default stays.
        Optional.ofNullable(properties.get(DC_VOLTAGE_INIT_MODE)).ifPresent(parameters::setDcVoltageInitMode);
        Optional.ofNullable(properties.get(DC_APPROX_TYPE)).ifPresent(parameters::setDcApproxType);
        Optional.ofNullable(properties.get(DC_COSPHI)).ifPresent(prop -> parameters.setDcCosphi(Float.parseFloat(prop)));
        Optional.ofNullable(properties.get(DC_VOLTAGE_COEFF_400)).ifPresent(prop -> parameters.setDcVoltageCoeff400(Float.parseFloat(prop)));
        Optional.ofNullable(properties.get(DC_VOLTAGE_COEFF_225)).ifPresent(prop -> parameters.setDcVoltageCoeff225(Float.parseFloat(prop)));
        // Integer settings parse through Integer.parseInt, so text such as "10.0" is rejected with
        // NumberFormatException rather than truncated.
        Optional.ofNullable(properties.get(NB_MAX_ITERATIONS)).ifPresent(prop -> parameters.setNbMaxIterations(Integer.parseInt(prop)));
        Optional.ofNullable(properties.get(LOG_LEVEL)).ifPresent(parameters::setLogLevel);
        Optional.ofNullable(properties.get(NORM_EPSILON)).ifPresent(prop -> parameters.setNormEpsilon(Float.parseFloat(prop)));
        Optional.ofNullable(properties.get(BALANCE_NORM_EPSILON)).ifPresent(prop -> parameters.setBalanceNormEpsilon(Float.parseFloat(prop)));
        Optional.ofNullable(properties.get(MIN_BUSES_NB_IN_CONNECTED_COMPONENT)).ifPresent(prop -> parameters.setMinBusesNbInConnectedComponent(Integer.parseInt(prop)));
        Optional.ofNullable(properties.get(NB_THREADS)).ifPresent(prop -> parameters.setNbThreads(Integer.parseInt(prop)));
        Optional.ofNullable(properties.get(MAX_REALISTIC_VOLTAGE)).ifPresent(prop -> parameters.setMaxRealisticVoltage(Float.parseFloat(prop)));
        Optional.ofNullable(properties.get(MIN_REALISTIC_VOLTAGE)).ifPresent(prop -> parameters.setMinRealisticVoltage(Float.parseFloat(prop)));
        Optional.ofNullable(properties.get(DETECT_PERMANENT_LIMIT_VIOLATION)).ifPresent(prop -> parameters.setDetectPermanentLimitViolation(Boolean.parseBoolean(prop)));
        // The JSON text is read into a list of ADNLimitReductionsParameters with a fresh
        // ObjectMapper from JsonUtil. Any IOException from Jackson, including one for malformed
        // JSON, is rethrown as a PowsyblException with the cause attached, which stops the whole
        // load.
        Optional.ofNullable(properties.get(LIMIT_REDUCTIONS)).ifPresent(jsonLimitReductions -> {
            try {
                parameters.setLimitReductions(JsonUtil.createObjectMapper()
                        .readValue(jsonLimitReductions, new TypeReference<List<ADNLimitReductionsParameters>>() { }));
            } catch (IOException e) {
                throw new PowsyblException("Error while parsing limit reductions parameters.", e);
            }
        });
        Optional.ofNullable(properties.get(WRITE_STATE)).ifPresent(prop -> parameters.setWriteState(Boolean.parseBoolean(prop)));
        Optional.ofNullable(properties.get(OLD_JACOBIAN_COMPUTATION)).ifPresent(prop -> parameters.setOldJacobianComputation(Boolean.parseBoolean(prop)));
        Optional.ofNullable(properties.get(DEBUG_MODE)).ifPresent(parameters::setDebugMode);
        Optional.ofNullable(properties.get(LU_FACTORIZATION_MODE)).ifPresent(parameters::setLuFactorizationMode);
        Optional.ofNullable(properties.get(ANGLE_PERTE)).ifPresent(prop -> parameters.setAnglePerte(Boolean.parseBoolean(prop)));
        Optional.ofNullable(properties.get(WITH_MINIMUM_REACTANCE)).ifPresent(prop -> parameters.setWithMinimumReactance(Boolean.parseBoolean(prop)));
        // A non-positive number here makes load throw IllegalArgumentException from the setter.
        // The keys already applied are lost with the object, since nothing is returned.
        Optional.ofNullable(properties.get(MINIMUM_REACTANCE_PER_UNIT)).ifPresent(prop -> parameters.setMinimumReactancePerUnit(Double.parseDouble(prop)));
        Optional.ofNullable(properties.get(TRANSFORMER_VOLTAGE_CONTROL_SIMULATION_MODE)).ifPresent(parameters::setTransformerVoltageControlSimulationMode);
        Optional.ofNullable(properties.get(SVC_REGULATION_ON)).ifPresent(prop -> parameters.setSvcRegulationOn(Boolean.parseBoolean(prop)));
        Optional.ofNullable(properties.get(REMOTE_VOLTAGE_GENERATORS)).ifPresent(prop -> parameters.setRemoteVoltageGenerators(Boolean.parseBoolean(prop)));
        Optional.ofNullable(properties.get(NB_MAX_VOLTAGE_REGULATION_SWITCH)).ifPresent(prop -> parameters.setNbMaxVoltageRegulationSwitch(Integer.parseInt(prop)));
        Optional.ofNullable(properties.get(SLACK_NODE_DETERMINATION_MODE)).ifPresent(parameters::setSlackNodeDeterminationMode);
        Optional.ofNullable(properties.get(BILAN_PV)).ifPresent(prop -> parameters.setBilanPV(Boolean.parseBoolean(prop)));
        Optional.ofNullable(properties.get(DISTRIBUTE_SLACK_AT_BOUNDARIES)).ifPresent(prop -> parameters.setDistributeSlackAtBoundaries(Boolean.parseBoolean(prop)));
        // Each call returns a new object, and the map is only read, never changed.
        return parameters;
    }

    /**
     * Lists every key the load methods understand, in the order load(Map) reads them.
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw
     * UnsupportedOperationException. A new setting needs its key here, in both load methods and in
     * toString to keep them in step.
     */
    public static List<String> getSpecificParametersNames() {
        return Arrays.asList(DC_VOLTAGE_INIT_MODE,
                DC_APPROX_TYPE,
                DC_COSPHI,
                DC_VOLTAGE_COEFF_400,
                DC_VOLTAGE_COEFF_225,
                NB_MAX_ITERATIONS,
                LOG_LEVEL,
                NORM_EPSILON,
                BALANCE_NORM_EPSILON,
                MIN_BUSES_NB_IN_CONNECTED_COMPONENT,
                NB_THREADS,
                MAX_REALISTIC_VOLTAGE,
                MIN_REALISTIC_VOLTAGE,
                DETECT_PERMANENT_LIMIT_VIOLATION,
                LIMIT_REDUCTIONS,
                WRITE_STATE,
                OLD_JACOBIAN_COMPUTATION,
                DEBUG_MODE,
                LU_FACTORIZATION_MODE,
                ANGLE_PERTE,
                WITH_MINIMUM_REACTANCE,
                MINIMUM_REACTANCE_PER_UNIT,
                TRANSFORMER_VOLTAGE_CONTROL_SIMULATION_MODE,
                SVC_REGULATION_ON,
                REMOTE_VOLTAGE_GENERATORS,
                NB_MAX_VOLTAGE_REGULATION_SWITCH,
                SLACK_NODE_DETERMINATION_MODE,
                BILAN_PV,
                DISTRIBUTE_SLACK_AT_BOUNDARIES);
    }

    @Override
    public String toString() {
        // Renders every setting as key=value pairs through a Guava ImmutableMap, which keeps
        // insertion order. Defaults therefore print as {dcVoltageInitMode=V_NORMALISE_NDC,
        // dcApproxType=COURANT_CONTINU, dcCosphi=1.0, ...}. The builder rejects null values and
        // duplicate keys; the null-rejecting setters and the distinct key constants prevent both.
        ImmutableMap.Builder<String, Object> immutableMapBuilder = ImmutableMap.builder();
        immutableMapBuilder
                .put(DC_VOLTAGE_INIT_MODE, dcVoltageInitMode)
                .put(DC_APPROX_TYPE, dcApproxType)
                .put(DC_COSPHI, dcCosphi)
                .put(DC_VOLTAGE_COEFF_400, dcVoltageCoeff400)
                .put(DC_VOLTAGE_COEFF_225, dcVoltageCoeff225)
                .put(NB_MAX_ITERATIONS, nbMaxIterations)
                .put(LOG_LEVEL, logLevel)
                .put(NORM_EPSILON, normEpsilon)
                .put(BALANCE_NORM_EPSILON, balanceNormEpsilon)
                .put(MIN_BUSES_NB_IN_CONNECTED_COMPONENT, minBusesNbInConnectedComponent)
                .put(NB_THREADS, nbThreads)
                .put(MAX_REALISTIC_VOLTAGE, maxRealisticVoltage)
                .put(MIN_REALISTIC_VOLTAGE, minRealisticVoltage)
                .put(DETECT_PERMANENT_LIMIT_VIOLATION, detectPermanentLimitViolation)
                .put(LIMIT_REDUCTIONS, limitReductions)
                .put(WRITE_STATE, writeState)
                .put(OLD_JACOBIAN_COMPUTATION, oldJacobianComputation)
                .put(DEBUG_MODE, debugMode)
                .put(LU_FACTORIZATION_MODE, luFactorizationMode)
                .put(ANGLE_PERTE, anglePerte)
                .put(WITH_MINIMUM_REACTANCE, withMinimumReactance)
                .put(MINIMUM_REACTANCE_PER_UNIT, minimumReactancePerUnit)
                .put(TRANSFORMER_VOLTAGE_CONTROL_SIMULATION_MODE, transformerVoltageControlSimulationMode)
                .put(SVC_REGULATION_ON, svcRegulationOn)
                .put(REMOTE_VOLTAGE_GENERATORS, remoteVoltageGenerators)
                .put(NB_MAX_VOLTAGE_REGULATION_SWITCH, nbMaxVoltageRegulationSwitch)
                .put(SLACK_NODE_DETERMINATION_MODE, slackNodeDeterminationMode)
                .put(BILAN_PV, bilanPV)
                .put(DISTRIBUTE_SLACK_AT_BOUNDARIES, distributeSlackAtBoundaries);
        // The map's toString produces the braces-and-commas format. The limitReductions list is
        // printed through its own toString and whatever its elements define.
        return immutableMapBuilder.build().toString();
    }
}
