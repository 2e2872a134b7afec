package app.review;

import java.util.List;

// The retro-history read seam: the recorded sections a window's rollup rebuilds from.
public interface SectionSource {
    /**
     * One builder per recorded section in the window that index selects.
     */
    public abstract List<RetroPatternBuilder> listSections(WeekIndex index);
}
