// Stand-in for Querz NBT's NamedTag: the root tag read from a file.
package net.querz.nbt.io;

import net.querz.nbt.tag.CompoundTag;

public class NamedTag {
    private final CompoundTag tag;

    public NamedTag(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag getTag() {
        return tag;
    }
}
