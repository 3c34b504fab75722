/*
 * Builds, once at class load, a fixed table linking each supported emoji to a drawable resource,
 * keyed both by its Unicode code point and, for most entries, by a single char in the
 * U+E000–U+EFFF private-use range. addEmojiSpans walks a Spannable and attaches an
 * EmojiDrawableSpan over every char run found in either table. offsetForWidth walks text the same
 * way to find how many chars fit a width budget when emojis and other characters have different
 * fixed widths. Both walks first strip existing EmojiDrawableSpans, try the private-use table
 * before the code point table, and read a lookup result of 0 as "no emoji".
 */
package com.lorvotor.trial.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.util.SparseIntArray;

import com.lorvotor.trial.R;

import java.util.ArrayList;

/**
 * All members are static, and the static initializer finishes filling the tables before any method
 * here can run, so callers never see a partly built table.
 */
public class EmojiData {
    /**
     * Maps a full Unicode code point, which may lie above U+FFFF and so take two chars in text, to
     * a drawable resource id; SparseIntArray.get returns 0 for an absent key, which both walks
     * read as "not an emoji".
     */
    private static final SparseIntArray codePointDrawables;
    /**
     * Maps one private-use char to a drawable id; several emojis have no key here and can only be
     * matched by their standard code point.
     */
    private static final SparseIntArray privateAreaDrawables;

    /**
     * Public and mutable; entries appear in the order the initializer adds them, emoji_1 first.
     * Each EmojiInfo is built from the same code point and drawable as its codePointDrawables
     * entry, so editing one side without the other makes the list and the renderer disagree.
     */
    public static final ArrayList<EmojiInfo> emojis;

    static {
        emojis = new ArrayList<EmojiInfo>();
        // These numbers are only initial capacities; each map holds just the keys put below and
        // grows if more are added.
        codePointDrawables = new SparseIntArray(846);
        privateAreaDrawables = new SparseIntArray(471);

        // Each emoji follows the same pattern: list entry, code point key, and, when one exists, a
        // private-use key, all sharing one drawable id. A code point above U+FFFF such as 0x1f60a
        // is stored in text as a surrogate pair, so its span will cover two chars.
        emojis.add(new EmojiInfo(0x1f60a, R.drawable.emoji_1));
        codePointDrawables.put(0x1f60a, R.drawable.emoji_1);
        privateAreaDrawables.put(0xe056, R.drawable.emoji_1);

        emojis.add(new EmojiInfo(0x1f603, R.drawable.emoji_2));
        codePointDrawables.put(0x1f603, R.drawable.emoji_2);
        privateAreaDrawables.put(0xe057, R.drawable.emoji_2);

        emojis.add(new EmojiInfo(0x1f61e, R.drawable.emoji_3));
        codePointDrawables.put(0x1f61e, R.drawable.emoji_3);
        privateAreaDrawables.put(0xe058, R.drawable.emoji_3);

        emojis.add(new EmojiInfo(0x1f620, R.drawable.emoji_4));
        codePointDrawables.put(0x1f620, R.drawable.emoji_4);
        privateAreaDrawables.put(0xe059, R.drawable.emoji_4);

        emojis.add(new EmojiInfo(0x1f61c, R.drawable.emoji_5));
        codePointDrawables.put(0x1f61c, R.drawable.emoji_5);
        privateAreaDrawables.put(0xe105, R.drawable.emoji_5);

        emojis.add(new EmojiInfo(0x1f60d, R.drawable.emoji_6));
        codePointDrawables.put(0x1f60d, R.drawable.emoji_6);
        privateAreaDrawables.put(0xe106, R.drawable.emoji_6);

        emojis.add(new EmojiInfo(0x1f631, R.drawable.emoji_7));
        codePointDrawables.put(0x1f631, R.drawable.emoji_7);
        privateAreaDrawables.put(0xe107, R.drawable.emoji_7);

        emojis.add(new EmojiInfo(0x1f613, R.drawable.emoji_8));
        codePointDrawables.put(0x1f613, R.drawable.emoji_8);
        privateAreaDrawables.put(0xe108, R.drawable.emoji_8);

        emojis.add(new EmojiInfo(0x1f625, R.drawable.emoji_9));
        codePointDrawables.put(0x1f625, R.drawable.emoji_9);
        privateAreaDrawables.put(0xe401, R.drawable.emoji_9);

        emojis.add(new EmojiInfo(0x1f60f, R.drawable.emoji_10));
        codePointDrawables.put(0x1f60f, R.drawable.emoji_10);
        privateAreaDrawables.put(0xe402, R.drawable.emoji_10);

        emojis.add(new EmojiInfo(0x1f614, R.drawable.emoji_11));
        codePointDrawables.put(0x1f614, R.drawable.emoji_11);
        privateAreaDrawables.put(0xe403, R.drawable.emoji_11);

        emojis.add(new EmojiInfo(0x1f601, R.drawable.emoji_12));
        codePointDrawables.put(0x1f601, R.drawable.emoji_12);
        privateAreaDrawables.put(0xe404, R.drawable.emoji_12);

        emojis.add(new EmojiInfo(0x1f609, R.drawable.emoji_13));
        codePointDrawables.put(0x1f609, R.drawable.emoji_13);
        privateAreaDrawables.put(0xe405, R.drawable.emoji_13);

        emojis.add(new EmojiInfo(0x1f623, R.drawable.emoji_14));
        codePointDrawables.put(0x1f623, R.drawable.emoji_14);
        privateAreaDrawables.put(0xe406, R.drawable.emoji_14);

        emojis.add(new EmojiInfo(0x1f616, R.drawable.emoji_15));
        codePointDrawables.put(0x1f616, R.drawable.emoji_15);
        privateAreaDrawables.put(0xe407, R.drawable.emoji_15);

        emojis.add(new EmojiInfo(0x1f62a, R.drawable.emoji_16));
        codePointDrawables.put(0x1f62a, R.drawable.emoji_16);
        privateAreaDrawables.put(0xe408, R.drawable.emoji_16);

        // No private-use key is registered for this entry, so only its standard code point becomes
        // an emoji; a private-use char without a key falls through to the code point table, misses
        // there too, and stays plain text.
        emojis.add(new EmojiInfo(0x1f61d, R.drawable.emoji_17));
        codePointDrawables.put(0x1f61d, R.drawable.emoji_17);

        emojis.add(new EmojiInfo(0x1f632, R.drawable.emoji_18));
        codePointDrawables.put(0x1f632, R.drawable.emoji_18);
        privateAreaDrawables.put(0xe410, R.drawable.emoji_18);

        emojis.add(new EmojiInfo(0x1f62d, R.drawable.emoji_19));
        codePointDrawables.put(0x1f62d, R.drawable.emoji_19);
        privateAreaDrawables.put(0xe411, R.drawable.emoji_19);

        emojis.add(new EmojiInfo(0x1f602, R.drawable.emoji_20));
        codePointDrawables.put(0x1f602, R.drawable.emoji_20);
        privateAreaDrawables.put(0xe412, R.drawable.emoji_20);

        emojis.add(new EmojiInfo(0x1f622, R.drawable.emoji_21));
        codePointDrawables.put(0x1f622, R.drawable.emoji_21);
        privateAreaDrawables.put(0xe413, R.drawable.emoji_21);

        // A char literal is passed to EmojiInfo here while the map key is the int 0x263a; both
        // carry the same value, and because it is below U+FFFF it occupies a single char in text.
        emojis.add(new EmojiInfo('\u263a', R.drawable.emoji_22));
        codePointDrawables.put(0x263a, R.drawable.emoji_22);
        privateAreaDrawables.put(0xe414, R.drawable.emoji_22);

        emojis.add(new EmojiInfo(0x1f604, R.drawable.emoji_23));
        codePointDrawables.put(0x1f604, R.drawable.emoji_23);

        emojis.add(new EmojiInfo(0x1f621, R.drawable.emoji_24));
        codePointDrawables.put(0x1f621, R.drawable.emoji_24);
        privateAreaDrawables.put(0xe416, R.drawable.emoji_24);

        emojis.add(new EmojiInfo(0x1f61a, R.drawable.emoji_25));
        codePointDrawables.put(0x1f61a, R.drawable.emoji_25);
        privateAreaDrawables.put(0xe417, R.drawable.emoji_25);

        emojis.add(new EmojiInfo(0x1f618, R.drawable.emoji_26));
        codePointDrawables.put(0x1f618, R.drawable.emoji_26);
        privateAreaDrawables.put(0xe418, R.drawable.emoji_26);

        emojis.add(new EmojiInfo(0x1f60c, R.drawable.emoji_27));
        codePointDrawables.put(0x1f60c, R.drawable.emoji_27);

        emojis.add(new EmojiInfo(0x1f628, R.drawable.emoji_28));
        codePointDrawables.put(0x1f628, R.drawable.emoji_28);
        // Private-use keys are not added in ascending order (0xe40b comes after 0xe418);
        // SparseIntArray keeps its keys sorted itself, so the order of put calls does not affect
        // lookups.
        privateAreaDrawables.put(0xe40b, R.drawable.emoji_28);

        emojis.add(new EmojiInfo(0x1f637, R.drawable.emoji_29));
        codePointDrawables.put(0x1f637, R.drawable.emoji_29);
        privateAreaDrawables.put(0xe40c, R.drawable.emoji_29);

        emojis.add(new EmojiInfo(0x1f633, R.drawable.emoji_30));
        codePointDrawables.put(0x1f633, R.drawable.emoji_30);
        privateAreaDrawables.put(0xe40d, R.drawable.emoji_30);

        emojis.add(new EmojiInfo(0x1f612, R.drawable.emoji_31));
        codePointDrawables.put(0x1f612, R.drawable.emoji_31);
        privateAreaDrawables.put(0xe40e, R.drawable.emoji_31);

        emojis.add(new EmojiInfo(0x1f630, R.drawable.emoji_32));
        codePointDrawables.put(0x1f630, R.drawable.emoji_32);
        privateAreaDrawables.put(0xe40f, R.drawable.emoji_32);

        emojis.add(new EmojiInfo(0x1f47f, R.drawable.emoji_33));
        codePointDrawables.put(0x1f47f, R.drawable.emoji_33);
        privateAreaDrawables.put(0xe11a, R.drawable.emoji_33);

        emojis.add(new EmojiInfo(0x1f339, R.drawable.emoji_34));
        codePointDrawables.put(0x1f339, R.drawable.emoji_34);
        privateAreaDrawables.put(0xe032, R.drawable.emoji_34);

        emojis.add(new EmojiInfo(0x1f444, R.drawable.emoji_35));
        codePointDrawables.put(0x1f444, R.drawable.emoji_35);
        privateAreaDrawables.put(0xe41c, R.drawable.emoji_35);

        emojis.add(new EmojiInfo('\u2764', R.drawable.emoji_36));
        codePointDrawables.put(0x2764, R.drawable.emoji_36);
        privateAreaDrawables.put(0xe022, R.drawable.emoji_36);

        emojis.add(new EmojiInfo(0x1f494, R.drawable.emoji_37));
        codePointDrawables.put(0x1f494, R.drawable.emoji_37);
        privateAreaDrawables.put(0xe023, R.drawable.emoji_37);

        emojis.add(new EmojiInfo(0x1f496, R.drawable.emoji_38));
        codePointDrawables.put(0x1f496, R.drawable.emoji_38);

        emojis.add(new EmojiInfo(0x1f497, R.drawable.emoji_39));
        codePointDrawables.put(0x1f497, R.drawable.emoji_39);

        emojis.add(new EmojiInfo(0x1f498, R.drawable.emoji_40));
        codePointDrawables.put(0x1f498, R.drawable.emoji_40);
        privateAreaDrawables.put(0xe329, R.drawable.emoji_40);

        emojis.add(new EmojiInfo('\u2648', R.drawable.emoji_41));
        codePointDrawables.put(0x2648, R.drawable.emoji_41);
        privateAreaDrawables.put(0xe23f, R.drawable.emoji_41);

        emojis.add(new EmojiInfo('\u2649', R.drawable.emoji_42));
        codePointDrawables.put(0x2649, R.drawable.emoji_42);
        privateAreaDrawables.put(0xe240, R.drawable.emoji_42);

        emojis.add(new EmojiInfo('\u2650', R.drawable.emoji_43));
        codePointDrawables.put(0x2650, R.drawable.emoji_43);
        privateAreaDrawables.put(0xe247, R.drawable.emoji_43);

        emojis.add(new EmojiInfo('\u2651', R.drawable.emoji_44));
        codePointDrawables.put(0x2651, R.drawable.emoji_44);
        privateAreaDrawables.put(0xe248, R.drawable.emoji_44);

        emojis.add(new EmojiInfo('\u2652', R.drawable.emoji_45));
        codePointDrawables.put(0x2652, R.drawable.emoji_45);
        privateAreaDrawables.put(0xe249, R.drawable.emoji_45);

        emojis.add(new EmojiInfo('\u2653', R.drawable.emoji_46));
        codePointDrawables.put(0x2653, R.drawable.emoji_46);
        privateAreaDrawables.put(0xe24a, R.drawable.emoji_46);

        emojis.add(new EmojiInfo('\u264a', R.drawable.emoji_47));
        codePointDrawables.put(0x264a, R.drawable.emoji_47);
        privateAreaDrawables.put(0xe241, R.drawable.emoji_47);

        emojis.add(new EmojiInfo('\u264b', R.drawable.emoji_48));
        codePointDrawables.put(0x264b, R.drawable.emoji_48);
        privateAreaDrawables.put(0xe242, R.drawable.emoji_48);

        emojis.add(new EmojiInfo('\u264c', R.drawable.emoji_49));
        codePointDrawables.put(0x264c, R.drawable.emoji_49);
        privateAreaDrawables.put(0xe243, R.drawable.emoji_49);

        emojis.add(new EmojiInfo('\u264d', R.drawable.emoji_50));
        codePointDrawables.put(0x264d, R.drawable.emoji_50);
        privateAreaDrawables.put(0xe244, R.drawable.emoji_50);

        emojis.add(new EmojiInfo('\u264e', R.drawable.emoji_51));
        codePointDrawables.put(0x264e, R.drawable.emoji_51);
        privateAreaDrawables.put(0xe245, R.drawable.emoji_51);

        emojis.add(new EmojiInfo('\u264f', R.drawable.emoji_52));
        codePointDrawables.put(0x264f, R.drawable.emoji_52);
        privateAreaDrawables.put(0xe246, R.drawable.emoji_52);

        emojis.add(new EmojiInfo(0x1f52f, R.drawable.emoji_53));
        codePointDrawables.put(0x1f52f, R.drawable.emoji_53);

        emojis.add(new EmojiInfo(0x1f466, R.drawable.emoji_54));
        codePointDrawables.put(0x1f466, R.drawable.emoji_54);
        privateAreaDrawables.put(0xe001, R.drawable.emoji_54);

        emojis.add(new EmojiInfo(0x1f467, R.drawable.emoji_55));
        codePointDrawables.put(0x1f467, R.drawable.emoji_55);
        privateAreaDrawables.put(0xe002, R.drawable.emoji_55);

        emojis.add(new EmojiInfo(0x1f468, R.drawable.emoji_56));
        codePointDrawables.put(0x1f468, R.drawable.emoji_56);
        privateAreaDrawables.put(0xe004, R.drawable.emoji_56);

        emojis.add(new EmojiInfo(0x1f469, R.drawable.emoji_57));
        codePointDrawables.put(0x1f469, R.drawable.emoji_57);
        privateAreaDrawables.put(0xe005, R.drawable.emoji_57);

        emojis.add(new EmojiInfo(0x1f481, R.drawable.emoji_58));
        codePointDrawables.put(0x1f481, R.drawable.emoji_58);
        privateAreaDrawables.put(0xe253, R.drawable.emoji_58);

        emojis.add(new EmojiInfo(0x1f4a6, R.drawable.emoji_59));
        codePointDrawables.put(0x1f4a6, R.drawable.emoji_59);
        privateAreaDrawables.put(0xe331, R.drawable.emoji_59);

        emojis.add(new EmojiInfo(0x1f4a8, R.drawable.emoji_60));
        codePointDrawables.put(0x1f4a8, R.drawable.emoji_60);
        privateAreaDrawables.put(0xe330, R.drawable.emoji_60);

        emojis.add(new EmojiInfo(0x1f3c0, R.drawable.emoji_61));
        codePointDrawables.put(0x1f3c0, R.drawable.emoji_61);
        privateAreaDrawables.put(0xe42a, R.drawable.emoji_61);

        emojis.add(new EmojiInfo('\u26bd', R.drawable.emoji_62));
        codePointDrawables.put(0x26bd, R.drawable.emoji_62);
        privateAreaDrawables.put(0xe018, R.drawable.emoji_62);

        emojis.add(new EmojiInfo('\u26be', R.drawable.emoji_63));
        codePointDrawables.put(0x26be, R.drawable.emoji_63);
        privateAreaDrawables.put(0xe016, R.drawable.emoji_63);

        emojis.add(new EmojiInfo(0x1f3be, R.drawable.emoji_64));
        codePointDrawables.put(0x1f3be, R.drawable.emoji_64);
        privateAreaDrawables.put(0xe015, R.drawable.emoji_64);

        emojis.add(new EmojiInfo(0x1f3bf, R.drawable.emoji_65));
        codePointDrawables.put(0x1f3bf, R.drawable.emoji_65);
        privateAreaDrawables.put(0xe013, R.drawable.emoji_65);

        emojis.add(new EmojiInfo(0x1f3c4, R.drawable.emoji_66));
        codePointDrawables.put(0x1f3c4, R.drawable.emoji_66);
        privateAreaDrawables.put(0xe017, R.drawable.emoji_66);

        emojis.add(new EmojiInfo(0x1f3b5, R.drawable.emoji_67));
        codePointDrawables.put(0x1f3b5, R.drawable.emoji_67);
        privateAreaDrawables.put(0xe03e, R.drawable.emoji_67);

        emojis.add(new EmojiInfo(0x1f34e, R.drawable.emoji_68));
        codePointDrawables.put(0x1f34e, R.drawable.emoji_68);
        privateAreaDrawables.put(0xe345, R.drawable.emoji_68);

        emojis.add(new EmojiInfo(0x1f34a, R.drawable.emoji_69));
        codePointDrawables.put(0x1f34a, R.drawable.emoji_69);
        privateAreaDrawables.put(0xe346, R.drawable.emoji_69);

        emojis.add(new EmojiInfo(0x1f353, R.drawable.emoji_70));
        codePointDrawables.put(0x1f353, R.drawable.emoji_70);
        privateAreaDrawables.put(0xe347, R.drawable.emoji_70);

        emojis.add(new EmojiInfo(0x1f349, R.drawable.emoji_71));
        codePointDrawables.put(0x1f349, R.drawable.emoji_71);
        privateAreaDrawables.put(0xe348, R.drawable.emoji_71);

        emojis.add(new EmojiInfo(0x1f345, R.drawable.emoji_72));
        codePointDrawables.put(0x1f345, R.drawable.emoji_72);
        privateAreaDrawables.put(0xe349, R.drawable.emoji_72);

        emojis.add(new EmojiInfo(0x1f35e, R.drawable.emoji_73));
        codePointDrawables.put(0x1f35e, R.drawable.emoji_73);
        privateAreaDrawables.put(0xe339, R.drawable.emoji_73);

        emojis.add(new EmojiInfo(0x1f375, R.drawable.emoji_74));
        codePointDrawables.put(0x1f375, R.drawable.emoji_74);
        privateAreaDrawables.put(0xe338, R.drawable.emoji_74);

        emojis.add(new EmojiInfo(0x1f363, R.drawable.emoji_75));
        codePointDrawables.put(0x1f363, R.drawable.emoji_75);
        privateAreaDrawables.put(0xe344, R.drawable.emoji_75);

        emojis.add(new EmojiInfo(0x1f35c, R.drawable.emoji_76));
        codePointDrawables.put(0x1f35c, R.drawable.emoji_76);
        privateAreaDrawables.put(0xe340, R.drawable.emoji_76);

        emojis.add(new EmojiInfo(0x1f35b, R.drawable.emoji_77));
        codePointDrawables.put(0x1f35b, R.drawable.emoji_77);
        privateAreaDrawables.put(0xe341, R.drawable.emoji_77);

        emojis.add(new EmojiInfo(0x1f359, R.drawable.emoji_78));
        codePointDrawables.put(0x1f359, R.drawable.emoji_78);
        privateAreaDrawables.put(0xe342, R.drawable.emoji_78);

        emojis.add(new EmojiInfo(0x1f41f, R.drawable.emoji_79));
        codePointDrawables.put(0x1f41f, R.drawable.emoji_79);

        emojis.add(new EmojiInfo(0x1f362, R.drawable.emoji_80));
        codePointDrawables.put(0x1f362, R.drawable.emoji_80);
        privateAreaDrawables.put(0xe343, R.drawable.emoji_80);

        emojis.add(new EmojiInfo(0x1f3ac, R.drawable.emoji_81));
        codePointDrawables.put(0x1f3ac, R.drawable.emoji_81);
        privateAreaDrawables.put(0xe324, R.drawable.emoji_81);

        emojis.add(new EmojiInfo(0x1f4f7, R.drawable.emoji_82));
        codePointDrawables.put(0x1f4f7, R.drawable.emoji_82);
        privateAreaDrawables.put(0xe008, R.drawable.emoji_82);

        emojis.add(new EmojiInfo(0x1f45c, R.drawable.emoji_83));
        codePointDrawables.put(0x1f45c, R.drawable.emoji_83);
        privateAreaDrawables.put(0xe323, R.drawable.emoji_83);

        emojis.add(new EmojiInfo(0x1f488, R.drawable.emoji_84));
        codePointDrawables.put(0x1f488, R.drawable.emoji_84);
        privateAreaDrawables.put(0xe320, R.drawable.emoji_84);

        emojis.add(new EmojiInfo(0x1f455, R.drawable.emoji_85));
        codePointDrawables.put(0x1f455, R.drawable.emoji_85);
        privateAreaDrawables.put(0xe006, R.drawable.emoji_85);

        emojis.add(new EmojiInfo(0x1f454, R.drawable.emoji_86));
        codePointDrawables.put(0x1f454, R.drawable.emoji_86);
        privateAreaDrawables.put(0xe302, R.drawable.emoji_86);

        emojis.add(new EmojiInfo(0x1f45e, R.drawable.emoji_87));
        codePointDrawables.put(0x1f45e, R.drawable.emoji_87);
        privateAreaDrawables.put(0xe007, R.drawable.emoji_87);

        emojis.add(new EmojiInfo(0x1f452, R.drawable.emoji_88));
        codePointDrawables.put(0x1f452, R.drawable.emoji_88);
        privateAreaDrawables.put(0xe318, R.drawable.emoji_88);

        emojis.add(new EmojiInfo(0x1f380, R.drawable.emoji_89));
        codePointDrawables.put(0x1f380, R.drawable.emoji_89);
        privateAreaDrawables.put(0xe314, R.drawable.emoji_89);

        emojis.add(new EmojiInfo(0x1f457, R.drawable.emoji_90));
        codePointDrawables.put(0x1f457, R.drawable.emoji_90);
        privateAreaDrawables.put(0xe319, R.drawable.emoji_90);

        emojis.add(new EmojiInfo(0x1f459, R.drawable.emoji_91));
        codePointDrawables.put(0x1f459, R.drawable.emoji_91);
        privateAreaDrawables.put(0xe322, R.drawable.emoji_91);

        emojis.add(new EmojiInfo(0x1f458, R.drawable.emoji_92));
        codePointDrawables.put(0x1f458, R.drawable.emoji_92);
        privateAreaDrawables.put(0xe321, R.drawable.emoji_92);

        emojis.add(new EmojiInfo(0x1f334, R.drawable.emoji_93));
        codePointDrawables.put(0x1f334, R.drawable.emoji_93);
        privateAreaDrawables.put(0xe307, R.drawable.emoji_93);

        emojis.add(new EmojiInfo(0x1f335, R.drawable.emoji_94));
        codePointDrawables.put(0x1f335, R.drawable.emoji_94);
        privateAreaDrawables.put(0xe308, R.drawable.emoji_94);

        emojis.add(new EmojiInfo(0x1f33b, R.drawable.emoji_95));
        codePointDrawables.put(0x1f33b, R.drawable.emoji_95);
        privateAreaDrawables.put(0xe305, R.drawable.emoji_95);

        emojis.add(new EmojiInfo(0x1f490, R.drawable.emoji_96));
        codePointDrawables.put(0x1f490, R.drawable.emoji_96);
        privateAreaDrawables.put(0xe306, R.drawable.emoji_96);

        emojis.add(new EmojiInfo(0x1f338, R.drawable.emoji_97));
        codePointDrawables.put(0x1f338, R.drawable.emoji_97);
        privateAreaDrawables.put(0xe030, R.drawable.emoji_97);

        emojis.add(new EmojiInfo(0x1f33a, R.drawable.emoji_98));
        codePointDrawables.put(0x1f33a, R.drawable.emoji_98);
        privateAreaDrawables.put(0xe303, R.drawable.emoji_98);

        emojis.add(new EmojiInfo(0x1f337, R.drawable.emoji_99));
        codePointDrawables.put(0x1f337, R.drawable.emoji_99);
        privateAreaDrawables.put(0xe304, R.drawable.emoji_99);

        emojis.add(new EmojiInfo(0x1f388, R.drawable.emoji_100));
        codePointDrawables.put(0x1f388, R.drawable.emoji_100);
        privateAreaDrawables.put(0xe310, R.drawable.emoji_100);

        emojis.add(new EmojiInfo('\u270a', R.drawable.emoji_101));
        codePointDrawables.put(0x270a, R.drawable.emoji_101);
        privateAreaDrawables.put(0xe010, R.drawable.emoji_101);

        emojis.add(new EmojiInfo('\u270b', R.drawable.emoji_102));
        codePointDrawables.put(0x270b, R.drawable.emoji_102);

        emojis.add(new EmojiInfo('\u270c', R.drawable.emoji_103));
        codePointDrawables.put(0x270c, R.drawable.emoji_103);
        privateAreaDrawables.put(0xe011, R.drawable.emoji_103);

        emojis.add(new EmojiInfo(0x1f44c, R.drawable.emoji_104));
        codePointDrawables.put(0x1f44c, R.drawable.emoji_104);
        privateAreaDrawables.put(0xe420, R.drawable.emoji_104);

        emojis.add(new EmojiInfo(0x1f4aa, R.drawable.emoji_105));
        codePointDrawables.put(0x1f4aa, R.drawable.emoji_105);
        privateAreaDrawables.put(0xe14c, R.drawable.emoji_105);

        emojis.add(new EmojiInfo(0x1f64f, R.drawable.emoji_106));
        codePointDrawables.put(0x1f64f, R.drawable.emoji_106);
        privateAreaDrawables.put(0xe41d, R.drawable.emoji_106);

        emojis.add(new EmojiInfo(0x1f4a9, R.drawable.emoji_107));
        codePointDrawables.put(0x1f4a9, R.drawable.emoji_107);
        privateAreaDrawables.put(0xe05a, R.drawable.emoji_107);

        emojis.add(new EmojiInfo(0x1f4a3, R.drawable.emoji_108));
        codePointDrawables.put(0x1f4a3, R.drawable.emoji_108);
        privateAreaDrawables.put(0xe311, R.drawable.emoji_108);

        emojis.add(new EmojiInfo(0x1f440, R.drawable.emoji_109));
        codePointDrawables.put(0x1f440, R.drawable.emoji_109);
        privateAreaDrawables.put(0xe419, R.drawable.emoji_109);

        emojis.add(new EmojiInfo(0x1f389, R.drawable.emoji_110));
        codePointDrawables.put(0x1f389, R.drawable.emoji_110);
        privateAreaDrawables.put(0xe312, R.drawable.emoji_110);

        emojis.add(new EmojiInfo(0x1f4e3, R.drawable.emoji_111));
        codePointDrawables.put(0x1f4e3, R.drawable.emoji_111);
        privateAreaDrawables.put(0xe317, R.drawable.emoji_111);

        emojis.add(new EmojiInfo(0x1f4dd, R.drawable.emoji_112));
        codePointDrawables.put(0x1f4dd, R.drawable.emoji_112);

        emojis.add(new EmojiInfo('\u260e', R.drawable.emoji_113));
        codePointDrawables.put(0x260e, R.drawable.emoji_113);

        emojis.add(new EmojiInfo(0x1f514, R.drawable.emoji_114));
        codePointDrawables.put(0x1f514, R.drawable.emoji_114);
        privateAreaDrawables.put(0xe325, R.drawable.emoji_114);

        emojis.add(new EmojiInfo('\u2702', R.drawable.emoji_115));
        codePointDrawables.put(0x2702, R.drawable.emoji_115);
        privateAreaDrawables.put(0xe313, R.drawable.emoji_115);

        emojis.add(new EmojiInfo('\u2b55', R.drawable.emoji_116));
        codePointDrawables.put(0x2b55, R.drawable.emoji_116);
        privateAreaDrawables.put(0xe332, R.drawable.emoji_116);

        emojis.add(new EmojiInfo('\u274c', R.drawable.emoji_117));
        codePointDrawables.put(0x274c, R.drawable.emoji_117);

        emojis.add(new EmojiInfo('\u2757', R.drawable.emoji_118));
        codePointDrawables.put(0x2757, R.drawable.emoji_118);
        privateAreaDrawables.put(0xe021, R.drawable.emoji_118);

        emojis.add(new EmojiInfo('\u2753', R.drawable.emoji_119));
        codePointDrawables.put(0x2753, R.drawable.emoji_119);
        privateAreaDrawables.put(0xe020, R.drawable.emoji_119);

        emojis.add(new EmojiInfo('\u3299', R.drawable.emoji_120));
        codePointDrawables.put(0x3299, R.drawable.emoji_120);
        privateAreaDrawables.put(0xe315, R.drawable.emoji_120);

    }

    /**
     * Binary-searches the code point table; a miss returns 0, which callers treat as no emoji,
     * relying on Android resource ids never being 0.
     */
    private static int drawableForCodePoint(Context context, int codePoint) {
        return codePointDrawables.get(codePoint);
    }

    /**
     * The char is widened to int for the lookup, so only keys put as single private-use values can
     * match; a miss again returns 0.
     */
    private static int drawableForPrivateChar(char c) {
        return privateAreaDrawables.get(c);
    }

    /**
     * Marks every emoji in the text with an EmojiDrawableSpan built from fontAscent and scale,
     * covering exactly the chars of that emoji; the spannable is changed in place.
     */
    public static void addEmojiSpans(Context context, Spannable spannable, int fontAscent, float scale) {
        // Removing spans does not change the char count, so this length stays valid for the whole
        // walk.
        int textLength = spannable.length();
        // Existing emoji spans are removed first so that calling this again after the text changes
        // does not leave stale or stacked spans over the same chars.
        EmojiDrawableSpan[] spans = spannable.getSpans(0, textLength, EmojiDrawableSpan.class);
        for (int i = 0; i < spans.length; ++i) {
            spannable.removeSpan(spans[i]);
        }
        // charCount is the step size for the loop; every path through the body sets it before the
        // increment, so it never carries over from the previous char.
        int charCount = 0;
        // i always advances over a whole unit the body has just classified, so a surrogate pair is
        // never split across two steps.
        for (int i = 0; i < textLength; i += charCount) {
            char c = spannable.charAt(i);
            int drawableId = 0;
            // Private-use chars are checked first, and a hit consumes exactly one char. A miss
            // sets charCount to 0, but that value never reaches the increment because the code
            // point branch below then runs and overwrites it.
            if (isPrivateUseChar(c)) {
                drawableId = drawableForPrivateChar(c);
                charCount = drawableId == 0 ? 0 : 1;
            }
            // Reached for ordinary chars and for private-use chars without a key.
            // Character.codePointAt joins a high and low surrogate into one code point and
            // charCount then gives 2, otherwise 1; a pair encoding 0x1f60a yields charCount 2, so
            // the span runs from i to i + 2.
            if (drawableId == 0) {
                int codePoint = Character.codePointAt(spannable, i);
                charCount = Character.charCount(codePoint);
                // Code points up to 255 skip the lookup; every key in the table is larger, so the
                // result is the same, only cheaper.
                if (codePoint > 255) {
                    drawableId = drawableForCodePoint(context, codePoint);
                }
            }
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted right before or after the emoji
            // out of the span, so the drawable never grows over new chars.
            if (drawableId > 0) {
                spannable.setSpan(new EmojiDrawableSpan(context, drawableId, fontAscent, scale), i, i + charCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Returns how many chars of finalText fit in width when each emoji counts as emojiWidth and
     * every other code point as fontWidth, cutting only at code point boundaries. With fontWidth
     * 10, emojiWidth 20, width 35 and text "ab" plus one emoji: after a, w is 10; after b, 20; the
     * emoji brings it to 40, which exceeds 35, so 2 is returned. If everything fits the result is
     * textLength; if the first unit alone is too wide it is 0.
     */
    public static int offsetForWidth(Context context, Spannable finalText, int fontWidth, int emojiWidth, int width) {
        int textLength = finalText.length();
        // Like addEmojiSpans, this strips every EmojiDrawableSpan from finalText in place, so the
        // text shows no emoji drawables afterwards until spans are added again.
        EmojiDrawableSpan[] spans = finalText.getSpans(0, textLength, EmojiDrawableSpan.class);
        for (int i = 0;i<spans.length; i++) {
            finalText.removeSpan(spans[i]);
        }
        // w is the running total in whatever unit fontWidth, emojiWidth and width share, checked
        // after each unit is added.
        int w = 0;
        int charCount = 0;
        int i = 0;

        // The classification below mirrors addEmojiSpans step for step, so widths are measured for
        // exactly the units that method turns into spans; the two loops must be changed together.
        while(i < textLength) {
            char c = finalText.charAt(i);
            int drawableId = 0;
            if (isPrivateUseChar(c)) {
                drawableId = drawableForPrivateChar(c);
                charCount = drawableId == 0 ? 0 : 1;
            }
            if (drawableId == 0) {
                int codePoint = Character.codePointAt(finalText,i);
                charCount = Character.charCount(codePoint);
                if (codePoint > 255) {
                    drawableId = drawableForCodePoint(context, codePoint);
                }
            }
            // An unmapped code point, including a surrogate pair or a private-use char without a
            // key, counts as one fontWidth no matter how many chars it takes.
            w += (drawableId > 0) ? emojiWidth : fontWidth;
            // The test is strict, so a total exactly equal to width still fits; i is returned
            // before advancing, making it both the index of the first unit that does not fit and
            // the count of chars that do.
            if (w > width) {
                return i;
            }

            i += charCount;
        }
        // Reached only when every unit fit, at which point i equals textLength because each step
        // moves over exactly one whole code point.
        return i;
    }

    /**
     * Tests whether c lies in U+E000–U+EFFF: shifting right by 12 keeps the top hex digit, so
     * 0xe056 >> 12 is 0xe while 0x263a >> 12 is 0x2. Surrogate halves start with hex digit d and
     * give 0xd, so they never match.
     */
    private static boolean isPrivateUseChar(char c) {
        return (c >> 12) == 0xe;
    }
}
