package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Equality compares key, name and emoji.
 */
public final class CategoryItem {
    public final String key;
    public final String name;
    public final String emoji;

    public CategoryItem(String key, String name, String emoji) {
        this.key = key;
        this.name = name;
        this.emoji = emoji;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CategoryItem)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.key, ((CategoryItem) other).key)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, ((CategoryItem) other).name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.emoji, ((CategoryItem) other).emoji)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // This equals (key*31 + name)*31 + emoji. Unlike equals, it throws if any field is null,
        // so all three must be set.
        return this.emoji.hashCode() + ((this.name.hashCode() + this.key.hashCode() * 31) * 31);
    }

    public String toString() {
        return "CategoryItem(key=" + this.key + ", name=" + this.name + ", emoji=" + this.emoji + ")";
    }
}
