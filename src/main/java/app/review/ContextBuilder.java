package app.review;

import com.altatix.codereview.context.ChangedSymbol;
import com.altatix.codereview.context.ContextSection;

import java.util.List;

// Builds the code context for reviewing changed lines.
public interface ContextBuilder {
    // Build a ContextSection for a group of related files
    public abstract ContextSection buildContext(List<ChangedFile> group, List<ChangedSymbol> symbols);
}
