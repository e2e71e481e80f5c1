package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable value with four string fields; equals and hashCode both use all four, so changing one
 * field means changing both.
 */
public final class CategoryItem2 {
    public final String key;
    public final String name;
    public final String emoji;
    public final String flow;

    public CategoryItem2(String key, String name, String emoji, String flow) {
        this.key = key;
        this.name = name;
        this.emoji = emoji;
        this.flow = flow;
    }

    @Override
    public String toString() {
        // The text says CategoryItem, not CategoryItem2, so searches in logs must use that name.
        return "CategoryItem(key=" + this.key + ", name=" + this.name + ", emoji=" + this.emoji + ", flow=" + this.flow + ')';
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CategoryItem2)) return false;
        CategoryItem2 that = (CategoryItem2) other;
        if (!Intrinsics.areEqual(this.key, that.key)) return false;
        if (!Intrinsics.areEqual(this.name, that.name)) return false;
        if (!Intrinsics.areEqual(this.emoji, that.emoji)) return false;
        if (!Intrinsics.areEqual(this.flow, that.flow)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Every field must be non-null here, or hashCode throws NullPointerException. With each
        // field hashing to 1: ((31+1)*31+1)*31+1 = 30784. Overflow wraps silently.
        int result = key.hashCode() * 31;
        result = (result + name.hashCode()) * 31;
        result = (result + emoji.hashCode()) * 31;
        result = (result + flow.hashCode());
        return result;
    }
}
