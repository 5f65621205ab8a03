/*
 * Wraps a scene2d Image so it can be built from a file path, texture, region, atlas entry,
 * drawable or a generated solid-color block, and later torn down through Disposable. Every
 * drawable change resizes the actor to the drawable's preferred size. dispose detaches the actor
 * and frees the texture behind a region or nine-patch drawable, but only if libGDX reports that
 * texture as unmanaged, as the ones built from a Pixmap by createSolidDrawable are.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;

public class DisposableImage extends Image implements Disposable {

	public DisposableImage(String path) {
		super((Texture)AssetLoader.getInstance().load(path));
	}

	public DisposableImage(TextureRegion r) {
		super(r);
	}

	public DisposableImage(TextureAtlas atlas, String region) {
		super(atlas.findRegion(region));
	}

	public DisposableImage(Texture texture) {
		super(texture);
	}

	public DisposableImage() {
	}

	public DisposableImage(int w, int h) {
		super(createSolidDrawable(Color.WHITE, w, h));
	}

	/**
	 * Builds a width by height RGBA8888 pixmap filled with one color and wraps a texture made from
	 * it; nothing else frees that texture, so dispose on a DisposableImage showing it is what
	 * releases it.
	 */
	public static final Drawable createSolidDrawable(Color color, int width, int height) {
		Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		pixmap.setColor(color);
		pixmap.fill();
		final Texture texture = new Texture(pixmap);
		// The Texture constructor has already uploaded the pixels, so the pixmap is no longer
		// needed.
		pixmap.dispose();
		return new TextureRegionDrawable(new TextureRegion(texture));
	}


	public DisposableImage(Drawable d) {
		super(d);
	}

	public void loadTexture(String path) {
		Texture image = AssetLoader.getInstance().load(path);
		// Linear filtering both ways smooths the image when it is drawn at a scale other than one.
		image.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		super.setDrawable(new TextureRegionDrawable(new TextureRegion(image)));
		setSize(getPrefWidth(), getPrefHeight());
	}

	@Override
	public void setDrawable(Drawable d) {
		super.setDrawable(d);
		setSize(getPrefWidth(), getPrefHeight());
	}

	@Override
	public void dispose() {
		// The drawable is read before remove() so its texture can still be found afterwards;
		// drawables of any other type are detached but nothing is freed.
		Drawable d = getDrawable();
		remove();
		if (d != null) {
			if (d instanceof TextureRegionDrawable) {
				TextureRegion r = ((TextureRegionDrawable)d).getRegion();
				if (r != null) {
					Texture image = r.getTexture();
					if (image != null && !image.isManaged()) {
						image.dispose();
					}
				}
			}
			else if (d instanceof NinePatchDrawable) {
				NinePatch patch = ((NinePatchDrawable)d).getPatch();
				if (patch != null) {
					Texture image = patch.getTexture();
					if (image != null && !image.isManaged()) {
						image.dispose();
					}
				}
			}
		}
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
	}
}
