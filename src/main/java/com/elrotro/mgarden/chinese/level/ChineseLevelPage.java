/*
 * Lays out one page of four lesson cards for the Chinese characters course, picking each card's
 * figure animation and hint from the page number taken from the page name. The static lists are
 * shared by every page, and the page number offsets into them so neighbouring pages show different
 * figures. CoursePage supplies the cards list, the download status and the gestureListener that
 * this page wires onto every card once they are built.
 */
package com.elrotro.mgarden.chinese.level;

import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.course.CoursePage;
import com.elrotro.mgarden.course.LessonCard;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.guide.BaseStage;

import net.mwplay.nativefont.NativeFont;

/**
 * One page of the Chinese characters course, named "l00rzNNN". From lesson 13 on the four cards
 * take their skin and voice from their section (ch1 to ch4, see LessonCard); before that each card
 * shows one of the hints. The card figures rotate through pages; ChineseLevelScreen shuffles both
 * lists.
 */
public class ChineseLevelPage extends CoursePage {
    /** The skin of a card's figure and the voice it plays when it appears. */
    public static class ChineseLessonData {
        public final String skinName, soundPath;

        public ChineseLessonData(String skinName, String soundPath) {
            this.skinName = skinName;
            this.soundPath = soundPath;
        }
    }

    /**
     * Static, so every page reads the same two lists; changing their order or length changes which
     * figure and hint each page shows.
     */
    public static final Array<String> pages = new Array<String>();
    public static final Array<ChineseLessonData> hints = new Array<ChineseLessonData>();

    static {
        pages.addAll("classes/common/anims/gou.json", "classes/common/anims/hu.json", "classes/common/anims/mao.json", "classes/common/anims/tu.json");
        hints.add(new ChineseLessonData("ting_gushi", "music/chinese/svo_tinggushi.mp3"));
        hints.add(new ChineseLessonData("hanzi_jiangtang", "music/chinese/svo_hanzijiangtang.mp3"));
        hints.add(new ChineseLessonData("hanzi_miaohong1", "music/chinese/svo_hanzimiaohong.mp3"));
        hints.add(new ChineseLessonData("zhishi_gonggu", "music/chinese/svo_zhishigonggu.mp3"));
        hints.add(new ChineseLessonData("erge", "music/chinese/svo_erge.mp3"));
    }

    public ChineseLevelPage(BaseStage stage, String name, ClassManager.Subject subject, NativeFont font) {
        super(stage, name, subject, font);
    }

    @Override
    protected void onLayout() {
        // The page number is the last three characters of the name, so "l00rz007" gives 7; a name
        // whose tail is not a number throws NumberFormatException here.
        int id = Integer.parseInt(getName().substring(getName().length() - 3));
        for (int i = 0; i < 4; i++) {
            // Both lists wrap with modulo: on page 7, card i = 2 takes figure (7 + 2) % 4 = 1 and
            // hint (7 + 2) % 5 = 4.
            LessonCard card = new LessonCard(pages.get((id + i) % pages.size), getName());
            card.setUserObject(hints.get((id + i) % hints.size));
            // BaseLessonScreen looks up "ch1" inside item "l00rz001" to place and forward the
            // guide halo, so these names must stay.
            card.setName("ch" + (i + 1));
            // Cards start at x 244 with 52 between them, and their tops sit 371 below the page
            // top.
            card.setPosition(244 + (52 + card.getWidth()) * i, getHeight() - 371 - card.getHeight());
            cards.add(card);
            addActor(card);
        }
        // The listener must exist before the loop below attaches it to every card.
        ensureGestureListener();
        for (LessonCard card : cards) {
            card.setDownloadState(status);
            card.addListener(gestureListener);
        }
    }
}
