/*
 * Builds each map tile on request. A fresh 256-pixel ARGB bitmap goes with its TileProjection to
 * the subclass's onDraw, and is then encoded as a lossless PNG whose bytes become the tile.
 */
package com.ixbenix.ta.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

/**
 * A tile overlay drawn with a Canvas: each tile is a transparent bitmap that onDraw paints, with a
 * TileProjection to place points, handed to the map as a PNG.
 */
public abstract class CanvasTileProvider implements TileProvider {
	static final int TILE_SIZE = 256;

	@Override
	public Tile getTile(int x, int y, int zoom) {
		Bitmap bitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
		onDraw(new Canvas(bitmap), new TileProjection(TILE_SIZE, x, y, zoom));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		// A new bitmap is made for every tile, so it is recycled once its PNG bytes are copied
		// out; onDraw must not keep the canvas or the bitmap.
		bitmap.recycle();
		return new Tile(TILE_SIZE, TILE_SIZE, png.toByteArray());
	}

	public abstract void onDraw(Canvas canvas, TileProjection projection);
}
