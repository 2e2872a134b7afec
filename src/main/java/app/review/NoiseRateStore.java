package app.review;

import com.altatix.codereview.health.NoiseRate;

import java.util.Map;

// Store of triage verdicts, from which each rule's noise rate is drawn.
public interface NoiseRateStore {
    /**
     * Records one verdict on a finding of a rule in a workspace: real, or noise when not real.
     */
    public abstract void recordNoise(String id, String workspace, String rule, boolean real, long judgedAt);

    /**
     * Looked up by workspace alone; the finding ids play no part.
     */
    public abstract Map<String, NoiseRate> getNoiseRates(String workspace);
}
