package app.review;

import com.altatix.codereview.health.NoiseRate;

import java.util.Map;

// Per-kind noise-rate store.
public interface NoiseRateStore {
    /**
     * Records one noisy-or-not verdict for a finding key at ts.
     */
    public abstract void recordNoise(String owner, String repo, String findingKey, boolean noisy, long ts);

    /**
     * Looked up by repo alone; owner plays no part.
     */
    public abstract Map<String, NoiseRate> getNoiseRates(String repo);
}
