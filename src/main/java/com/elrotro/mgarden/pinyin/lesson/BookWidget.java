/*
 * Draws an openable book: a cover image, a bottom image, and a page group holding a horizontal
 * scroll of eighteen lesson options. Clicking the cover swaps listeners. The close listener
 * shrinks the page group to the cover's size over 0.3 seconds, hides it and shows the closed
 * images. The open listener shows the open images and grows the group back to the size recorded at
 * construction. The option row is built the first time the widget gets a stage, and a click on an
 * option plays a sound and passes the option's name to the Callback, while setPageState and
 * scrollToPage update options by name or by index.
 */
package com.elrotro.mgarden.pinyin.lesson;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.DisposableImage;

public class BookWidget extends Group implements Disposable {

    private float openWidth;
    private float openHeight;
    private ScrollPane pageScroll;
    private Callback listener;
    /**
     * Options in creation order, filled in setStage; index 0 holds the option named l00py001.
     */
    private Array<PageOption> pages = new Array<PageOption>();

    /**
     * Attached to every option, so getListenerActor is the clicked option and its name is what
     * onSelect receives.
     */
    ClickListener pageClickListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            Sound button = AssetLoader.getInstance().load("music/voice/sfx_button_in.mp3"); // 点击音效
            if (button != null) button.play();
            if (listener != null) listener.onSelect(event.getListenerActor().getName());
        }
    };

    ClickListener closeBookListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // Listeners are cleared at once so further clicks do nothing until the resize ends and
            // the open listener is attached.
            coverImage.clearListeners();
            Sound sound = AssetLoader.getInstance().load("classes/common/sound/sfx_diaji_ui.mp3");// 书合上音效
            if (sound != null) sound.play();
            // Shrinking bookGroup fires its sizeChanged, so the page image and scroll pane narrow
            // with it; the group is hidden only after the 0.3 second resize.
            bookGroup.addAction(Actions.sequence(
                    Actions.sizeTo(coverImage.getWidth(), coverImage.getHeight(), 0.3f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            bookGroup.setVisible(false);
                            coverImage.setDrawable(new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("classes/common/imgs/pic_book_close_cover.png"))));
                            bottomImage.setDrawable(new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("classes/common/imgs/pic_book_close_bottom.png"))));
                            coverImage.clearListeners();
                            coverImage.addListener(openBookListener);
                        }
                    })
            ));

        }
    };
    ClickListener openBookListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // As when closing, clicks are ignored until the last step of the sequence attaches the
            // close listener.
            coverImage.clearListeners();
            Sound sound = AssetLoader.getInstance().load("classes/common/sound/sfx_diaji_ui.mp3");// 开书音效
            if (sound != null) sound.play();
            // Made visible before growing so the resize can be seen; the open images are set in
            // the first step of the sequence.
            bookGroup.setVisible(true);
            bookGroup.addAction(Actions.sequence(
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            coverImage.setDrawable(new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("classes/common/imgs/pic_book_open_cover.png"))));
                            bottomImage.setDrawable(new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("classes/common/imgs/pic_book_open_bottom.png"))));
                        }
                    }),
                    Actions.sizeTo(openWidth, openHeight, 0.3f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            coverImage.clearListeners();
                            coverImage.addListener(closeBookListener);
                        }
                    })
            ));
        }
    };

    private DisposableImage coverImage;
    private Group bookGroup;
    private DisposableImage bottomImage;

    public BookWidget() {
        coverImage = new DisposableImage("classes/common/imgs/pic_book_open_cover.png");
        // Every resize of the group, including each animation step, resets child widths: the
        // scroll pane stays 130 narrower than the group and the other children match it; heights
        // are left alone.
        bookGroup = new Group() {

            @Override
            protected void sizeChanged() {
                for (Actor actor : getChildren()) {
                    if (actor instanceof ScrollPane)
                        actor.setWidth(getWidth() - 130); // 选项滚动窗口的宽度
                    else actor.setWidth(getWidth());
                }
            }
        };
        DisposableImage page = new DisposableImage("classes/common/imgs/pic_book_open_show.png");
        // The group takes the size of the open page image.
        bookGroup.setSize(page.getWidth(), page.getHeight());
        bookGroup.addActor(page);
        // 课选项左边的空隙
        bookGroup.setX(coverImage.getWidth() * 0.1f);

        // Recorded before any animation; these are the sizes the open action grows back to.
        openWidth = bookGroup.getWidth();
        openHeight = bookGroup.getHeight();

        bottomImage = new DisposableImage("classes/common/imgs/pic_book_open_bottom.png");

        // Adding order sets drawing order: bottom image first, then the pages, with the cover on
        // top.
        addActor(bottomImage);

        addActor(bookGroup);

        addActor(coverImage);

        // The book starts open, so the first click on the cover closes it.
        coverImage.addListener(closeBookListener);

        // Width covers the page plus the 10% cover offset; height is the taller of cover and page.
        setSize(page.getWidth() + coverImage.getWidth() * 0.1f, Math.max(coverImage.getHeight(), page.getHeight()));
    }


    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public void setPageState(String name, PinyinLessonGroup.DownloadState state) {
        // Names match ignoring case; only the first match changes, and an unknown name changes
        // nothing.
        for (PageOption page : pages) {
            if (page.getName().equalsIgnoreCase(name)) {
                page.setState(state);
                break;
            }
        }
    }

    public void scrollToPage(int index) {
        for (int i = 0; i < pages.size; i++) {
            if (i == index) {
                Vector2 v = new Vector2();
                // A zero vector moved into parent coordinates gives the option's position in the
                // table, used directly as the scroll offset; an index outside the list scrolls
                // nowhere and hides every selected effect.
                pages.get(i).localToParentCoordinates(v);
                pageScroll.setScrollX(v.x);
                pages.get(i).selectedEffect.setVisible(true);
            } else pages.get(i).selectedEffect.setVisible(false);
        }
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);

        // Options are built only when the widget first joins a stage. Removal passes null and
        // builds nothing.
        if (stage != null && pageScroll == null) {
            TextureRegion tmpIcon;
            TextureRegion tmpSelect;
            Table options = new Table();
            options.defaults().expandX();
            PageOption optionActor;
            // This image is never added to the stage; only its height is used to size the scroll
            // pane.
            DisposableImage selectedEffect = new DisposableImage(((TextureAtlas) AssetLoader.getInstance().load("classes/pinyin/imgs/option.atlas")).findRegion("ic_option_selected_effect"));
            for (int i = 1; i <= 18; i++) {
                tmpIcon = ((TextureAtlas) AssetLoader.getInstance().load("classes/pinyin/imgs/option.atlas")).findRegion("ic_option", i);
                tmpSelect = ((TextureAtlas) AssetLoader.getInstance().load("classes/pinyin/imgs/option.atlas")).findRegion("ic_option_selected_effect");
                optionActor = new PageOption(tmpIcon, tmpSelect);
                // Names are zero-padded to three digits: i 9 gives l00py009, i 10 gives l00py010.
                optionActor.setName((i < 10 ? "l00py00" : "l00py0") + i);
                options.add(optionActor);
                pages.add(optionActor);
                optionActor.addListener(pageClickListener);
            }

            // Returning 0 from getMouseWheelX means wheel input does not move the row
            // horizontally.
            pageScroll = new ScrollPane(options) {
                @Override
                protected float getMouseWheelX() {
                    return 0;
                }
            };
            pageScroll.setSize(openWidth - 130, selectedEffect.getHeight());
            // Overscroll is allowed only on the horizontal axis.
            pageScroll.setOverscroll(true, false);
            pageScroll.setX(100);
            // Centred vertically in the page group, then raised by 5.
            pageScroll.setY((bookGroup.getHeight() - pageScroll.getHeight()) / 2 + 5);
            bookGroup.addActor(pageScroll);
            pageScroll.setDebug(true);
        }
    }

    @Override
    public void dispose() {
        pages.clear();
    }

    interface Callback {
        void onSelect(String name);
    }

    static class PageOption extends Group {

        static private final Color tintColor = new Color(0x9c9c9cff);
        private DisposableImage selectedEffect;
        private DisposableImage icon;
        private DisposableImage lockIcon;
        private DisposableImage cartIcon;
        private PinyinLessonGroup.DownloadState state;

        public PageOption(TextureRegion icon, TextureRegion sel) {
            this.icon = new DisposableImage(icon);
            selectedEffect = new DisposableImage(sel);
            // The option takes the size of its selected-effect image, and the icon, lock and cart
            // are centred on it.
            setSize(selectedEffect.getWidth(), selectedEffect.getHeight());

            selectedEffect.setPosition((getWidth() - selectedEffect.getWidth()) / 2, 0);
            this.icon.setPosition((getWidth() - this.icon.getWidth()) / 2, (getHeight() - this.icon.getHeight()) / 2);
            addActor(selectedEffect);
            addActor(this.icon);

            lockIcon = new DisposableImage("classes/common/imgs/ic_lock_small.png");
            lockIcon.setPosition((getWidth() - lockIcon.getWidth()) / 2, (getHeight() - lockIcon.getHeight()) / 2);
            addActor(lockIcon);
            lockIcon.setVisible(false);

            cartIcon = new DisposableImage("classes/common/imgs/ic_shopping_cart_small.png");
            cartIcon.setPosition((getWidth() - cartIcon.getWidth()) / 2, (getHeight() - cartIcon.getHeight()) / 2);
            addActor(cartIcon);
            cartIcon.setVisible(false);

            // The state field starts null, so this first call always applies.
            setState(PinyinLessonGroup.DownloadState.NOT_CAN_DOWNLOAD);
        }

        public void setState(PinyinLessonGroup.DownloadState st) {
            // A repeat call with the current state does nothing; on a change the icon is reset to
            // white with both badges hidden before the new state is applied.
            if (this.state != st) {
                this.state = st;
                icon.setColor(Color.WHITE);
                cartIcon.setVisible(false);
                lockIcon.setVisible(false);
                // UNBUY adds the cart badge and BUY_UNDOWNLOAD_LOCK the lock badge; the three
                // grouped states only tint the icon; any state not listed keeps the white icon
                // with no badge.
                switch (st) {
                    case UNBUY:
                        icon.setColor(tintColor);
                        cartIcon.setVisible(true);
                        break;
                    case BUY_UNDOWNLOAD_LOCK:
                        icon.setColor(tintColor);
                        lockIcon.setVisible(true);
                        break;
                    case BUY_UNDOWNLOAD_UNLOCK:
                    case NOT_CAN_DOWNLOAD:
                    case BUY_DOWNLOAD_UNLOCK_NOLATEST:
                        icon.setColor(tintColor);
                        break;
                }
            }
        }

    }
}
