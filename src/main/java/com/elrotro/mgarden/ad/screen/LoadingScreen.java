/*
 * Loading stage that starts loading its own assets when constructed and shows an animated scene
 * with a progress bar. Each frame it moves a flying animation and updates the bar from the shared
 * asset progress. Once loading completes, it builds the content of the next stage and of any
 * pending stages, then switches to the next stage. show() must be called before loading completes,
 * because act() calls nextStage.buildContent() without a null check.
 */
package com.elrotro.mgarden.ad.screen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.ad.widget.ProgressWidget;
import com.elrotro.mgarden.utils.particle.Particle;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.StageSwitcher;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;

import java.util.Random;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

public class LoadingScreen extends BaseStage {

    private ProgressWidget.PercentLabel percentLabel;
    private DisposableImage progressBgBar, progressFillBar;
    private Texture barBgTexture, barFgTexture;
    private AnimGroup loadingAnim, maiAnim, flyingAnim;
    private Particle starEffectRight;
    private Particle starEffect;
    private NativeFont font;

    /**
     * Stages whose content is built together with the next stage's content when loading completes.
     * They are replaced on each show().
     */
    private Array<BaseStage> pendingActors = new Array<>();
    private BaseStage nextStage;

    public LoadingScreen() {
        super();
        assets.load(R.loading.class);
    }


    /**
     * 1 moves the flying animation left by one unit per frame, and -1 moves it right.
     */
    private float flyDirection = 1;
    @Override
    public void buildContent() {

        font = new NativeFont();
        font.setSize(40);
        font.setColor(Color.WHITE);

        addActor(new DisposableImage("loading/imgs/rgb888_background.png"));

        flyingAnim = new AnimGroup("loading/anim/wai.json");
        flyingAnim.playAnimation("idle", true);
        flyingAnim.setScale(0.8f);
        // Picks a random x in [0, 1423 - 2*width) and y in [400, 800 - height). nextInt needs a
        // positive bound, so the scaled-up width must stay under 711.5 and the height under 400.
        flyingAnim.setPosition((float) (new Random().nextInt((int) (1423f - flyingAnim.getWidth()*2))), (float) (new Random().nextInt((int) (400 - flyingAnim.getHeight())) + 400));
        addActor(flyingAnim);


        //star
        starEffect = new Particle("loading/imgs/star_new.plist", (Texture) AssetLoader.getInstance().load("loading/imgs/star_new.png"));
        starEffect.setLooping(true);
        addActor(starEffect);
        starEffect.setRotation(90);

        starEffectRight = new Particle("loading/imgs/star_new.plist", (Texture) AssetLoader.getInstance().load("loading/imgs/star_new.png"));
        starEffectRight.setLooping(true);
        addActor(starEffectRight);

        maiAnim = new AnimGroup("loading/anim/mai.json");
        maiAnim.playAnimation("idle1", true);
        maiAnim.setPosition((getWidth() - maiAnim.getWidth()) / 2, 0);


        Particle mParticle = new Particle("loading/imgs/starry_sky.plist", (Texture) AssetLoader.getInstance().load("loading/imgs/starry_sky.png"));
        mParticle.setLooping(true);
        addActor(mParticle);
        mParticle.setPosition((getWidth() - mParticle.getWidth()) / 2 , (getHeight() - mParticle.getHeight()) / 2);


        addActor(maiAnim);

        //loading
        loadingAnim = new AnimGroup("loading/anim/loading_zm.json");
        loadingAnim.playAnimationThen("idle1", true, idleSwitcher);
        loadingAnim.setPosition((getWidth() - loadingAnim.getWidth()) / 2, 120);
        addActor(loadingAnim);


        // Both star effects are placed at fixed offsets from the mai animation: 244 and 590 from
        // its left edge, 388 below its top. The left effect is rotated 90 degrees about its
        // center, alignment 1.
        starEffect.setPosition(maiAnim.getX() + 244, maiAnim.getY() + maiAnim.getHeight() - 388);
        starEffect.setOrigin(1);
        starEffect.setRotation(90);
        starEffectRight.setPosition(maiAnim.getX() + 590, maiAnim.getY() + maiAnim.getHeight() - 388);

        // Builds two 3x3 nine-patch textures, gray for the track and orange for the fill. They are
        // kept in fields so dispose() can free them.
        Pixmap px2 = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        px2.setColor(new Color(0xa0a0a0ff));
        px2.fill();
        progressBgBar = new DisposableImage(new NinePatchDrawable(new NinePatch(barBgTexture = new Texture(px2), 1, 1, 1, 1)));
        progressBgBar.setHeight(4f);
        px2.dispose();
        px2 = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        px2.setColor(new Color(0xf8b551ff));
        px2.fill();
        progressFillBar = new DisposableImage(new NinePatchDrawable(new NinePatch(barFgTexture = new Texture(px2), 1, 1, 1, 1)));
        progressFillBar.setHeight(4f);
        px2.dispose();

        // The track is one third the width of the mai animation and sits 20 units above the
        // loading animation.
        progressBgBar.setWidth(maiAnim.getWidth() / 3);
        progressBgBar.setPosition((getWidth() - progressBgBar.getWidth()) / 2, loadingAnim.getY() + loadingAnim.getHeight() + 20);

        // With Align.left, the fill's left-middle point lands on the track's left edge at its
        // vertical center, so the two 4-unit bars overlap exactly.
        progressFillBar.setPosition(progressBgBar.getX(), progressBgBar.getY(Align.center), Align.left);
        addActor(progressBgBar);
        addActor(progressFillBar);

        Label.LabelStyle labelStyle = new Label.LabelStyle(font, Color.WHITE);
        NativeLabel label = new NativeLabel(("0%"), labelStyle);
        label.setFontScale(0.6f);
        label.setAlignment(Align.center);
        percentLabel = new ProgressWidget.PercentLabel(label);
        // Starts centered on the track's left end. act() then keeps it centered over the end of
        // the fill.
        percentLabel.setPosition(progressBgBar.getX() - percentLabel.getWidth() / 2, progressBgBar.getY());
        addActor(percentLabel);
    }

    /**
     * Resets the bar and the finished flag so the screen can be reused for another transition.
     */
    public void show(BaseStage next, BaseStage... pending) {
        finished = false;
        this.nextStage = next;
        pendingActors.clear();
        pendingActors.addAll(pending);
        progressFillBar.setWidth(0);
    }

    /**
     * Marked volatile. It stays true after a switch, so the completion block runs once per show().
     */
    private volatile boolean finished;

    @Override
    public void act(float delta) {
        super.act(delta);
        // the flying animation crosses the screen and turns around at the edges
        if(flyingAnim!=null&&flyingAnim.getX()<=-flyingAnim.getWidth()){
            flyingAnim.getMainActor().getSkeleton().setFlipX(true);
            flyingAnim.setY((float) (new Random().nextInt((int) (400 - flyingAnim.getHeight())) + 400));
            flyDirection = -1;
        }else if(flyingAnim!=null&&flyingAnim.getX()>=this.getWidth()+flyingAnim.getWidth()){
            flyingAnim.setY((float) (new Random().nextInt((int) (400 - flyingAnim.getHeight())) + 400));
            flyingAnim.getMainActor().getSkeleton().setFlipX(false);
            flyDirection = 1;
        }
        if(flyingAnim!=null) {
            // Moves one unit per frame, regardless of delta.
            flyingAnim.setX(flyingAnim.getX()-flyDirection);
        }
        if (!finished) {
            // Fill width is the track width times progress. For example, track 300 and progress
            // 0.42 give a fill of 126 and the label "42%", centered at x + 126.
            progressFillBar.setWidth(progressBgBar.getWidth() * assets.getProgress());
            percentLabel.setText(((int) (assets.getProgress() * 100)) + "%");
            percentLabel.setX(progressBgBar.getX() + (progressBgBar.getWidth() * assets.getProgress()) - percentLabel.getWidth() / 2);
            // The assignment sets finished in the same test. The bar is then drawn once more at
            // its final value before the switch.
            if (finished = assets.isLoaded()) {
                progressFillBar.setWidth(progressBgBar.getWidth() * assets.getProgress());
                percentLabel.setText(((int) (assets.getProgress() * 100)) + "%");
                percentLabel.setX(progressBgBar.getX() + (progressBgBar.getWidth() * assets.getProgress()) - percentLabel.getWidth() / 2);

                nextStage.buildContent();

                for(BaseStage pa: pendingActors){
                    pa.buildContent();
                }

                // Resets StageSwitcher's last load time before the switch.
                StageSwitcher.lastLoadTime = 0;

                disposeChain(this);
                StageSwitcher.load(this, nextStage, null);
                // Cleared after the switch so this screen holds no reference to the stage it
                // handed over.
                nextStage = null;
            }
        }
    }

    /**
     * Handed to playAnimationThen each time. Based on the current animation name, it alternates
     * between idle1 and idle2, and it stops once loadingAnim is null.
     */
    private Runnable idleSwitcher = new Runnable() {
        @Override
        public void run() {
            if (loadingAnim != null) {

                if ("idle1".equalsIgnoreCase(loadingAnim.getMainActor().getCurrentAnimation())) {
                    loadingAnim.playAnimationThen("idle2",true,idleSwitcher);
                } else {
                    loadingAnim.playAnimationThen("idle1",true,idleSwitcher);
                }
            }
        }
    };

    @Override
    public void dispose() {
        super.dispose();
        // Any exception from disposing the font is swallowed, so the bar textures are still freed.
        try{
            if (font != null) {
                font.dispose();
                font = null;
            }
        } catch (Exception e) {
        }

        if (barBgTexture != null) {
            barBgTexture.dispose();
        }
        if (barFgTexture != null) {
            barFgTexture.dispose();
        }
    }
}
