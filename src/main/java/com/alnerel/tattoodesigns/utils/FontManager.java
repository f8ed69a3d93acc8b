package com.alnerel.tattoodesigns.utils;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The text fonts: the files in assets/fonts/, each named by its file name (e.g. "DejaVuSerif.ttf").
 * Typefaces are made once and cached.
 */
public class FontManager {

    /**
     * Both the listing and the typeface paths are relative to assets/.
     */
    private static final String FONT_DIR = "fonts";
    private static final String DEFAULT_FONT = "DejaVuSerif.ttf";

    private final AssetManager assets;
    private final List<String> fontNames = new ArrayList<String>();
    private final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public FontManager(Resources resources) {
        assets = resources.getAssets();
        try {
            // Names come back without the "fonts/" prefix. Sorting fixes the order getFontNames
            // returns.
            String[] files = assets.list(FONT_DIR);
            if (files != null) {
                Arrays.sort(files);
                for (String file : files) {
                    String lower = file.toLowerCase();
                    // The extension test ignores case, so "A.TTF" is kept. Any other file in the
                    // folder is skipped.
                    if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
                        fontNames.add(file);
                    }
                }
            }
        } catch (IOException e) {
            // If listing fails, the list stays empty, so every name falls back to the default
            // font.
            e.printStackTrace();
        }
    }

    /** Name of the font new text starts with. */
    public String getDefaultFont() {
        return DEFAULT_FONT;
    }

    /** Names of all fonts, sorted; each is accepted by {@link #getTypeface(String)}. */
    public List<String> getFontNames() {
        // This is the internal list itself, so a caller's change also changes what getTypeface
        // accepts.
        return fontNames;
    }

    /** Typeface of the named font; an unknown name gives the default font. */
    public Typeface getTypeface(String name) {
        if (name == null || !fontNames.contains(name)) {
            name = DEFAULT_FONT;
        }
        // Each file is read at most once. Later calls get the same Typeface.
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assets, FONT_DIR + "/" + name);
            typefaces.put(name, typeface);
        }
        return typeface;
    }
}
