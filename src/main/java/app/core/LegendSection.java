/*
 * Node of the legend tree read from a legend file; each section holds a name, a justification, an
 * index, per-language attributes, attribute blocks and child sections. read consumes one section
 * record and then recurses into its children, so the whole tree is parsed depth-first in file
 * order. Every node keeps the owning ImageFileReader and its parent, linking it back up the tree.
 */
package app.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class LegendSection {
    private LocalizedStrings attributes = new LocalizedStrings();
    private ArrayList<LegendSection> children = new ArrayList<>();
    private ArrayList<LegendSection.Block> blocks = new ArrayList<>();
    private String name;
    private LegendSection parent;
    private LegendSection.Justification justification;
    private int index;
    private ImageFileReader reader;

    public LegendSection(ImageFileReader reader, LegendSection parent) {
        // Centre justification and index -1 remain until read supplies values.
        this.justification = LegendSection.Justification.taCenter;
        this.index = -1;
        this.reader = reader;
        this.parent = parent;
    }

    /**
     * Creates the child with this section as parent and appends it, so children keep the order
     * they were added.
     */
    public LegendSection addChild() {
        LegendSection child = new LegendSection(this.reader, this);
        this.children.add(child);
        return child;
    }

    public LegendSection.Block addBlock() {
        LegendSection.Block block = new LegendSection.Block(this.reader);
        this.blocks.add(block);
        return block;
    }

    public void clearChildren() {
        this.children.clear();
    }

    public LocalizedStrings getAttributes() {
        return this.attributes;
    }

    public int getIndex() {
        return this.index;
    }

    public ArrayList<LegendSection> getChildren() {
        return this.children;
    }

    public LegendSection getParent() {
        return this.parent;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getBlockCount() - 1.
     */
    public LocalizedStrings getBlockAttributes(int blockIndex) {
        return (this.blocks.get(blockIndex)).getAttributes();
    }

    public int getBlockCount() {
        return this.blocks.size();
    }

    /**
     * Fields must be read in file order: name, justification code, index, attribute pairs, blocks,
     * then child sections; reading one out of order shifts every later field. All reads use the
     * stream's channel, so its position carries across the recursive calls.
     */
    public void read(FileInputStream fis) throws IOException {
        FileChannel fileChannel = fis.getChannel();
        this.name = ChannelReader.readString(fileChannel);
        int justificationIntValue = ChannelReader.readInt(fileChannel);
        // Codes 0, 1 and 2 map to left, right and centre; any other code leaves the current
        // justification, centre by default.
        switch (justificationIntValue) {
            case 0: {
                this.justification = LegendSection.Justification.taLeftJustify;
            } break;
            case 1: {
                this.justification = LegendSection.Justification.taRightJustify;
            } break;
            case 2: {
                this.justification = LegendSection.Justification.taCenter;
            } break;
            default:
                break;
        }

        this.index = ChannelReader.readInt(fileChannel);
        int attributesCount = ChannelReader.readInt(fileChannel);

        for(int i = 0; i < attributesCount; ++i) {
            String languageName = ChannelReader.readString(fileChannel);
            String value = ChannelReader.readString(fileChannel);
            LanguageLookup.Language language = LanguageLookup.fromName(languageName);
            // Pairs with an unrecognised language name are still read, keeping the stream aligned,
            // but are not stored.
            if (!language.equals(LanguageLookup.Language.NONE)) {
                this.attributes.setString(language, value);
            }
        }

        int blocksCount = ChannelReader.readInt(fileChannel);

        for(int i = 0; i < blocksCount; ++i) {
            LegendSection.Block block = this.addBlock();
            block.read(fis);
        }

        int childrenCount = ChannelReader.readInt(fileChannel);

        for(int i = 0; i < childrenCount; ++i) {
            LegendSection child = this.addChild();
            child.read(fis);
        }

    }

    public enum Justification {
        taLeftJustify,
        taRightJustify,
        taCenter
    }

    /**
     * Language-keyed attribute set inside a section; its record holds only an attribute count and
     * language/value string pairs.
     */
    private class Block {
        private LocalizedStrings attributes = new LocalizedStrings();
        private ImageFileReader reader;

        public Block(ImageFileReader reader) {
            this.reader = reader;
        }

        public LocalizedStrings getAttributes() {
            return this.attributes;
        }

        public void read(FileInputStream fis) throws IOException {
            FileChannel fileChannel = fis.getChannel();
            int attributesCount = ChannelReader.readInt(fileChannel);

            for(int i = 0; i < attributesCount; ++i) {
                String languageName = ChannelReader.readString(fileChannel);
                String value = ChannelReader.readString(fileChannel);
                LanguageLookup.Language language = LanguageLookup.fromName(languageName);
                if (!language.equals(LanguageLookup.Language.NONE)) {
                    this.attributes.setString(language, value);
                }
            }

        }
    }
}
