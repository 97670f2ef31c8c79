/*
 * Renders a keyboard layout into an offscreen bitmap and turns raw touches into key events. Sizing
 * is driven by onSizeChanged: it stores the view size and calls redraw, which lays out row and key
 * bounds with calculateDimensions, then paints every key. onDraw only copies the finished bitmap
 * to the screen. Touches go to a KeyboardTouchHandler, whose callbacks are posted back to this
 * view to repaint single keys or forward down, held and press events to the KeyboardButtonHandler.
 * Shift state, enter-key mode and theme changes each trigger a full or single-key repaint of the
 * same bitmap.
 */
package com.calvano.readwriteforandroid.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.keyboard.PreferencesImpl;
import com.calvano.readwriteforandroid.keyboard.interfaces.Preferences;
import com.calvano.readwriteforandroid.models.TexthelpKeyboardModel.KeyboardEnterKeyType;
import com.calvano.readwriteforandroid.themes.ThemeManager;
import com.calvano.readwriteforandroid.themes.ThemeManager.ThemeColor;
import com.calvano.readwriteforandroid.themes.ThemeManager.ThemeDimen;
import com.calvano.readwriteforandroid.themes.ThemeManager.ThemeImage;
import com.calvano.readwriteforandroid.themes.interfaces.Themed;
import com.calvano.readwriteforandroid.ui.components.KeyboardTouchHandlerImpl;
import com.calvano.readwriteforandroid.ui.components.KeyboardXmlImpl;
import com.calvano.readwriteforandroid.ui.components.interfaces.KeyboardTouchEvent;
import com.calvano.readwriteforandroid.ui.components.interfaces.KeyboardTouchHandler;
import com.calvano.readwriteforandroid.ui.components.interfaces.KeyboardXml;
import com.calvano.readwriteforandroid.ui.listeners.KeyboardButtonHandler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Custom view that draws the keyboard bitmap and handles raw touches.
 */
public class KeyboardDrawer extends View implements Themed {
	private int mHeight;
	private int mWidth;
	private KeyboardXml mKeyboardXml;

	private Bitmap mKeyboardBitmap;
	/**
	 * Padding applied inside each key's bounds. It is null until set, and calculateDimensions then
	 * fills it from the theme's key padding dimensions.
	 */
	private Rect mMargin;

	/**
	 * When set, letter keys are drawn upper case; when clear, lower case. Modifier, enter and
	 * shift keys keep their text as given.
	 */
	private boolean mShifted;
	/**
	 * Selects the shift-held icon over the shift-on icon for modifier keys that draw an icon.
	 */
	private boolean mDoubleShifted;
	private boolean mUseOpenDyslexic;
	/**
	 * Last enter-key mode applied. redraw treats null as Default, and invalidateKey reapplies it
	 * whenever the enter key is repainted.
	 */
	private KeyboardEnterKeyType mEnterKeyMode;

	private ThemeManager mThemeManger = ThemeManager.getInstance();
	private Preferences mPreferences;

	private KeyboardButtonHandler mKeyHandler;
	private KeyboardTouchHandler mTouchHandler;

	private Typeface mOpenDyslexic;
	private Typeface mOpenSans;

	private Bitmap mShiftHeldBitmap;
	private Bitmap mShiftOnBitmap;

	private Paint mDisplayTextPaint;
	private Paint mSubTextPaint;
	/**
	 * Nine-patch backgrounds keyed by drawable resource id, so each state's background is loaded
	 * from resources only once.
	 */
	private final SparseArray<NinePatchDrawable> mCachedImages =
			new SparseArray<NinePatchDrawable>();
	/**
	 * Default paint used for plain bitmap copies, both the key icons and the whole keyboard in
	 * onDraw.
	 */
	private final Paint mCanvasPaint = new Paint();

	public KeyboardDrawer(Context context) {
		super(context);
		initializeTouch();
	}

	public KeyboardDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeTouch();
	}

	public KeyboardDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initializeTouch();
	}

	/**
	 * Shared by all three constructors. It skips loading the asset font in the layout editor,
	 * builds the preferences and touch handler, and wires the handler's callbacks.
	 */
	private void initializeTouch() {
		if(!isInEditMode())
			mOpenSans =
					Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Regular.ttf");

		mPreferences = new PreferencesImpl(getContext());
		mTouchHandler = new KeyboardTouchHandlerImpl();
		// Each callback goes through post, which runs the work on this view's UI thread message
		// queue. Redraws and key-handler calls therefore happen there whatever thread the touch
		// handler reports from.
		mTouchHandler.setEventHandler(new KeyboardTouchEvent() {
			@Override
			public void setInvalidateKey(final KeyboardKey key) {
				KeyboardDrawer.this.post(new Runnable() {
					@Override
					public void run() {
						KeyboardDrawer.this.invalidateKey(key);
					}
				});
			}

			@Override
			public void setKeyHeld(final KeyboardKey key) {
				KeyboardDrawer.this.post(new Runnable() {
					@Override
					public void run() {
						KeyboardDrawer.this.throwKeyHeldEvent(key);
					}
				});
			}

			@Override
			public void setKeyDown(final KeyboardKey key) {
				KeyboardDrawer.this.post(new Runnable() {
					@Override
					public void run() {
						KeyboardDrawer.this.throwKeyDownEvent(key);
					}
				});
			}

			@Override
			public void setKeyPress(final int[] codes, final boolean isButton) {
				KeyboardDrawer.this.post(new Runnable() {
					@Override
					public void run() {
						KeyboardDrawer.this.throwKeyPressEvent(codes, isButton);
					}
				});
			}
		});
	}

	/**
	 * setWillNotDraw(false) makes the framework call onDraw for this view.
	 */
	private void init(int width, int height) {
		mWidth = width;
		mHeight = height;

		setWillNotDraw(false); //enables onDraw
	}

	/**
	 * Parameters arrive as top, right, bottom, left, but Rect.set takes left, top, right, bottom,
	 * so the values are passed to it in that reordered sequence.
	 */
	public void setMargin(int top, int right, int bottom, int left) {
		mMargin = new Rect();
		mMargin.set(left, top, right, bottom);
	}

	public void setUseOpenDyslexic(boolean use) {
		mUseOpenDyslexic = use;

		if(use) {
			mOpenDyslexic = Typeface
					.createFromAsset(getContext().getAssets(), "fonts/OpenDyslexic-Regular.otf");
		}
	}

	/**
	 * Clearing the margin makes the next layout pass reload padding from the current theme.
	 * Dropping the bitmap makes redraw allocate a fresh one. The touch handler gets the same
	 * layout so hit-testing matches what is drawn. calculateDimensions reads this layout, so one
	 * must be loaded before redraw runs with a non-zero size.
	 */
	public void loadKeyboard(KeyboardXml xml) throws XmlPullParserException, IOException {
		mMargin = null;
		mShifted = false;

		if(mKeyboardBitmap != null) {
			mKeyboardBitmap = null;
		}

		mKeyboardXml = xml;

		mTouchHandler.initialize(mKeyboardXml);
	}

	/**
	 * Assigns bounds to every row and key from the view size. Rows split the height evenly. Each
	 * key's width is its percentage of the full view width, and keys are laid left to right from x
	 * = 0.
	 */
	private void calculateDimensions() {
		if(mMargin == null) {
			setMargin(
					mThemeManger
							.getDimensionPixels(ThemeManager.ThemeDimen.keyboard_key_padding_top,
									null, getContext()),
					mThemeManger
							.getDimensionPixels(ThemeManager.ThemeDimen.keyboard_key_padding_right,
									null, getContext()),
					mThemeManger
							.getDimensionPixels(ThemeManager.ThemeDimen.keyboard_key_padding_bottom,
									null, getContext()),
					mThemeManger
							.getDimensionPixels(ThemeManager.ThemeDimen.keyboard_key_padding_left,
									null, getContext()));
		}

		int rows = mKeyboardXml.getRows().size();
		// An empty layout falls back to the "qwerty" keyboard, keeping the bitmap and margin.
		if(rows == 0) {
			try {
				mKeyboardXml = KeyboardXmlImpl.getInstance(getContext(), "qwerty");
				mTouchHandler.initialize(mKeyboardXml);
			} catch(XmlPullParserException | IOException e) {
				e.printStackTrace();
			}

			rows = mKeyboardXml.getRows().size();
		}

		// The int division already floors, and any leftover pixels stay blank at the bottom: a
		// height of 400 with 3 rows gives rows of 133 px, which cover 399 px.
		int rowHeight = (int) Math.floor(mHeight / rows);
		int offsetY = 0;
		for(KeyboardRow row : mKeyboardXml.getRows()) {
			Rect rowBounds = new Rect();
			rowBounds.set(0, offsetY, mWidth, offsetY + rowHeight);
			row.setBounds(rowBounds);

			List<KeyboardKey> keys = row.getKeys();
			int offsetX = 0;
			float totalWidth = 0;
			for(KeyboardKey key : keys) {
				// For example, a 1080 px view and a key at 8.5% gives floor(91.8) = 91 px.
				int keyWidth = (int) Math.floor(mWidth * (key.getKeyWidthPercentage() / 100f));
				totalWidth += keyWidth;
				key.setBounds(offsetX, offsetY, keyWidth, rowHeight);
				offsetX += keyWidth;
			}

			//a row narrower than the view is centred, or pushed to the right edge if flagged so
			if(totalWidth < mWidth && keys.size() > 0) {
				String edge = keys.get(0).getKeyEdgeFlag();
				if(edge == null || edge.equals("right")) {
					final float space = edge == null ? (mWidth - totalWidth) / 2f :
							(mWidth - totalWidth);

					for(KeyboardKey key : keys) {
						key.getBounds().left += space;
						key.getBounds().right += space;
					}
				}
			}

			offsetY += rowHeight;
		}
	}

	/**
	 * Full repaint: allocates the bitmap when needed, recomputes the layout, reapplies the
	 * enter-key mode, then paints the background and every key. Nothing happens until the view has
	 * a non-zero size.
	 */
	public void redraw() {
		if(mWidth == 0 || mHeight == 0)
			return;

		if(mKeyboardBitmap == null)
			mKeyboardBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);

		calculateDimensions();

		if(mKeyboardBitmap == null)
			return;

		setEnterKey(mEnterKeyMode == null ? KeyboardEnterKeyType.Default : mEnterKeyMode);

		Canvas canvas = new Canvas(mKeyboardBitmap);
		canvas.drawColor(mThemeManger.getColor(ThemeColor.keyboard_background));

		for(KeyboardRow row : mKeyboardXml.getRows()) {
			for(KeyboardKey key : row.getKeys()) {
				drawKey(canvas, key);
			}
		}

		canvas.save();
	}

	/**
	 * Paints one key over its current area in the existing bitmap without clearing it first. The
	 * caller must still invalidate the view for the change to appear.
	 */
	public void redrawKey(KeyboardKey key) {
		if(mKeyboardBitmap == null)
			return;

		Canvas canvas = new Canvas(mKeyboardBitmap);
		drawKey(canvas, key);

		canvas.save();
	}

	/**
	 * Text colour is chosen in priority order: held, pressed, highlighted special key, highlighted
	 * vowel, then normal. When the dyslexic font is off, a new Paint with the regular font
	 * replaces the cached one.
	 */
	private Paint getDisplayTextPaint(KeyboardKey key) {
		if(mDisplayTextPaint == null) {
			mDisplayTextPaint = new Paint();
		}

		if(mUseOpenDyslexic) {
			mDisplayTextPaint.setTypeface(mOpenDyslexic);
		} else if(mOpenDyslexic == null || !mUseOpenDyslexic) {
			mDisplayTextPaint = new Paint();
			mDisplayTextPaint.setTypeface(mOpenSans);
		}

		if(key.getIsHeld())
			mDisplayTextPaint.setColor(
					mThemeManger.getColor(ThemeColor.keyboard_key_text_held, key));
		else if(key.getIsPressed())
			mDisplayTextPaint.setColor(
					mThemeManger.getColor(ThemeColor.keyboard_key_text_pressed, key));
		else if(mPreferences.getHighlightSpecialKeys() && key.getIsSpecialKey())
			mDisplayTextPaint.setColor(
					mThemeManger.getColor(ThemeColor.keyboard_key_text_special, key));
		else if(mPreferences.getHighlightVowelKeys() && key.getIsVowel())
			mDisplayTextPaint.setColor(
					mThemeManger.getColor(ThemeColor.keyboard_key_text_vowel, key));
		else
			mDisplayTextPaint.setColor(
					mThemeManger.getColor(ThemeColor.keyboard_key_text_normal, key));

		mDisplayTextPaint.setAntiAlias(true);
		mDisplayTextPaint.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.keyboard_key_font_size));

		return mDisplayTextPaint;
	}

	/**
	 * Uses the same colour priority as the display text but with the subtext colours and the
	 * smaller subkey font size. Here the cached Paint is reused and only its typeface is changed.
	 */
	private Paint getSubTextPaint(KeyboardKey key) {
		if(mSubTextPaint == null) {
			mSubTextPaint = new Paint();
		}

		if(mUseOpenDyslexic) {
			mSubTextPaint.setTypeface(mOpenDyslexic);
		} else if(mOpenDyslexic == null || !mUseOpenDyslexic) {
			mSubTextPaint.setTypeface(mOpenSans);
		}

		if(key.getIsHeld())
			mSubTextPaint.setColor(mThemeManger.getColor(ThemeColor.keyboard_key_subtext_held, key));
		else if(key.getIsPressed())
			mSubTextPaint.setColor(
					mThemeManger.getColor(ThemeColor.keyboard_key_subtext_pressed, key));
		else if(mPreferences.getHighlightSpecialKeys() && key.getIsSpecialKey())
			mSubTextPaint.setColor(
					mThemeManger.getColor(ThemeColor.keyboard_key_subtext_special, key));
		else if(mPreferences.getHighlightVowelKeys() && key.getIsVowel())
			mSubTextPaint.setColor(
					mThemeManger.getColor(ThemeColor.keyboard_key_subtext_vowel, key));
		else
			mSubTextPaint
					.setColor(mThemeManger.getColor(ThemeColor.keyboard_key_subtext_normal, key));

		mSubTextPaint.setAntiAlias(true);
		mSubTextPaint.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.keyboard_subkey_font_size));

		return mSubTextPaint;
	}

	private NinePatchDrawable getKeyBackground(KeyboardKey key) {
		int resId = this.getKeyBackgroundResource(key);
		if(mCachedImages.get(resId) != null)
			return mCachedImages.get(resId);

		NinePatchDrawable d = (NinePatchDrawable) getResources().getDrawable(resId);
		mCachedImages.put(resId, d);

		return d;
	}

	/**
	 * Vowel highlighting is checked before the plain pressed state. A pressed vowel therefore gets
	 * the vowel hover image while highlighting is on, while a held key always gets the hover
	 * image.
	 */
	private int getKeyBackgroundResource(KeyboardKey key) {
		if(key.getIsHeld())
			return mThemeManger.getImage(ThemeImage.keyboard_key_hover, key, getContext());
		else if(mPreferences.getHighlightVowelKeys() && key.getIsVowel() && !key.getIsPressed())
			return mThemeManger.getImage(ThemeImage.keyboard_vowel_key, key, getContext());
		else if(mPreferences.getHighlightVowelKeys() && key.getIsVowel())
			return mThemeManger.getImage(ThemeImage.keyboard_vowel_key_hover, key, getContext());
		else if(key.getIsPressed())
			return mThemeManger.getImage(ThemeImage.keyboard_key_hover, key, getContext());
		else if(mPreferences.getHighlightSpecialKeys() && key.getIsSpecialKey())
			return mThemeManger.getImage(ThemeImage.keyboard_special_key, key, getContext());
		else
			return mThemeManger.getImage(ThemeImage.keyboard_key, key, getContext());
	}

	/**
	 * Decoded on every call instead of going through the nine-patch cache. drawKey uses this only
	 * for rounded keys, where the bitmap feeds a shader.
	 */
	private Bitmap getKeyBackgroundBitmap(KeyboardKey key) {
		return BitmapFactory.decodeResource(getResources(), getKeyBackgroundResource(key));
	}

	private Drawable getKeySubIcon(KeyboardKey key) {
		int resId = mThemeManger.getImage(key.getSubIcon(), key, getContext());
		return getResources().getDrawable(resId);
	}

	/**
	 * Decoded from the theme image for the layout's shift key on first use and kept until setTheme
	 * clears it.
	 */
	private Bitmap getShiftHeldBitmap() {
		if(mShiftHeldBitmap != null)
			return mShiftHeldBitmap;

		mShiftHeldBitmap = BitmapFactory.decodeResource(getResources(), mThemeManger.getImage(
				ThemeImage.keyboard_shift_held_key, mKeyboardXml.getShiftKey(), getContext()));
		return mShiftHeldBitmap;
	}

	private Bitmap getShiftOnBitmap() {
		if(mShiftOnBitmap != null)
			return mShiftOnBitmap;

		mShiftOnBitmap = BitmapFactory.decodeResource(getResources(), mThemeManger.getImage(
				ThemeImage.keyboard_shift_on_key, mKeyboardXml.getShiftKey(), getContext()));
		return mShiftOnBitmap;
	}

	/**
	 * Builds a stroke-only paint, so a drawn shape shows as an outline of the given width.
	 */
	private Paint getBorderPaint(int width, int color) {
		Paint paint = new Paint();
		paint.setStrokeWidth(width);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}

	/**
	 * Draws one key in layers. First come the margin-inset borders. Next, the background is drawn
	 * inside the borders. Then either a sub icon or subtext goes in the top-right corner. Last,
	 * the centred display text or icon is drawn. Borders, background and sub icon use the inset
	 * rectangle, but the subtext and main content are placed from the raw key bounds.
	 */
	private void drawKey(Canvas canvas, KeyboardKey key) {
		final Rect bounds = key.getBounds();

		// Borders
		int left = mThemeManger.getDimensionPixels(ThemeDimen.keyboard_key_border_left, key,
				getContext());
		int top = mThemeManger.getDimensionPixels(ThemeDimen.keyboard_key_border_top, key,
				getContext());
		int bottom = mThemeManger.getDimensionPixels(ThemeDimen.keyboard_key_border_bottom, key,
				getContext());
		int right = mThemeManger.getDimensionPixels(ThemeDimen.keyboard_key_border_right, key,
				getContext());

		Rect newLoc = new Rect();
		newLoc.set(bounds);
		newLoc.left += mMargin.left;
		newLoc.top += mMargin.top;
		newLoc.bottom -= mMargin.bottom;
		newLoc.right -= mMargin.right;
		final int cornerRadius = mThemeManger
				.getDimensionPixels(ThemeManager.ThemeDimen.keyboard_key_border_radius, null,
						getContext());
		// Borders are drawn only when all four theme widths are non-zero. For rounded corners, a
		// single outline uses the top width and colour. Square keys get four separate lines, each
		// with its own width and colour.
		if(left != 0 && top != 0 && bottom != 0 && right != 0) {
			int colorTop = mThemeManger.getColor(ThemeColor.keyboard_key_border_color_top, key);
			int colorRight = mThemeManger.getColor(ThemeColor.keyboard_key_border_color_right, key);
			int colorBottom = mThemeManger.getColor(ThemeColor.keyboard_key_border_color_bottom, key);
			int colorLeft = mThemeManger.getColor(ThemeColor.keyboard_key_border_color_left, key);
			if(cornerRadius > 0) {
				// The float-coordinate drawRoundRect overload needs API 21, so older devices go
				// through the RectF overload instead.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					RectF rectF =
							new RectF(newLoc.left, newLoc.top, newLoc.right, newLoc.bottom);
					canvas.drawRoundRect(rectF, cornerRadius, cornerRadius,
							getBorderPaint(top, colorTop));
				} else {
					drawRoundRectLollipop(canvas, newLoc.left, newLoc.top, newLoc.right, newLoc.bottom, cornerRadius,
							cornerRadius, getBorderPaint(top, colorTop));
				}
			}
			else {
				canvas.drawLine(newLoc.left, newLoc.top, newLoc.right, newLoc.top,
						getBorderPaint(top, colorTop));
				canvas.drawLine(newLoc.left, newLoc.bottom, newLoc.right, newLoc.bottom,
						getBorderPaint(bottom, colorBottom));
				canvas.drawLine(newLoc.left, newLoc.top, newLoc.left, newLoc.bottom,
						getBorderPaint(left, colorLeft));
				canvas.drawLine(newLoc.right, newLoc.top, newLoc.right, newLoc.bottom,
						getBorderPaint(right, colorRight));
			}
		}

		// Shrinks the rectangle by the border widths even when no border was drawn, which happens
		// when any of the four widths is zero.
		newLoc.left += left;
		newLoc.top += top;
		newLoc.right -= right;
		newLoc.bottom -= bottom;

		// Key Background Image
		if (cornerRadius > 0) {
			BitmapShader shader = new BitmapShader(getKeyBackgroundBitmap(key),
					Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// The shader is anchored at the key, not at the canvas origin.
			Matrix anchor = new Matrix();
			anchor.setTranslate(newLoc.left, newLoc.top);
			shader.setLocalMatrix(anchor);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(shader);

			RectF rectF = new RectF(newLoc.left, newLoc.top, newLoc.right, newLoc.bottom);
			canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
		} else {
			NinePatchDrawable d = getKeyBackground(key);
			d.setBounds(newLoc);
			d.draw(canvas);

		}

		if(key.getSubIcon() != null) {
			Drawable img = getKeySubIcon(key);

			int width =
					(int) getResources().getDimension(R.dimen.keyboard_key_icon_width);
			int height =
					(int) getResources().getDimension(R.dimen.keyboard_key_icon_height);
			// Icon sits 2 px in from the top-right corner of the inset area. Its height ends at
			// top + height, so the 2 px top inset trims it slightly.
			img.setBounds(newLoc.right - width - 2, newLoc.top + 2, newLoc.right - 2, newLoc.top +
					height);
			img.draw(canvas);
		} else {
			String subtext = key.getSubText();
			if(subtext != null) {
				final Paint paint = getSubTextPaint(key);
				// The subtext font size is reused as the inset from the key's top-right corner,
				// plus the margin, so the text's baseline sits about one font size down.
				final int padding =
						(int) Math.floor(
								getResources().getDimension(R.dimen.keyboard_subkey_font_size));
				canvas.drawText(subtext, bounds.right - padding - mMargin.right,
						bounds.top + padding + mMargin.top, paint);
			}
		}

		String text = key.getDisplayText();
		if(text != null) {
			if(!key.getIsModifier() && key != mKeyboardXml.getEnterKey() &&
					key != mKeyboardXml.getShiftKey()) {
				// Locale.UK fixes the case mapping, so results do not change with the device's
				// default locale.
				text = mShifted ? text.toUpperCase(Locale.UK) : text.toLowerCase(Locale.UK);
			}

			Rect txtRect = new Rect();
			Paint paint = getDisplayTextPaint(key);
			paint.getTextBounds(text, 0, text.length(), txtRect);
			// Centred horizontally by measured text width. Vertically, the baseline sits a fixed
			// 15 px below the key's centre, not at a position derived from the measured text
			// height.
			canvas.drawText(text, bounds.left + (bounds.width() / 2) - txtRect.width() / 2,
					bounds.top + (bounds.height() / 2) + 15, paint);
		} else {
			Bitmap icon = key.getIconBitmap(getContext());

			if(icon != null) {
				// Every modifier key drawn with an icon swaps to the shift-held or shift-on image
				// when those states are set. With neither set, it keeps its own icon.
				if(key.getIsModifier()) {
					if(mDoubleShifted)
						icon = getShiftHeldBitmap();
					else if(mShifted)
						icon = getShiftOnBitmap();
				}

				canvas.drawBitmap(icon,
						bounds.left + (bounds.width() / 2) - icon.getWidth() / 2,
						bounds.top + (bounds.height() / 2) - icon.getHeight() / 2, mCanvasPaint);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void drawRoundRectLollipop(Canvas canvas, float left, float top, float right, float bottom, float rx,
			float ry, Paint paint) {
		canvas.drawRoundRect(left, top, right, bottom, rx, ry, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(mKeyboardBitmap != null)
			canvas.drawBitmap(mKeyboardBitmap, 0, 0, mCanvasPaint);
	}

	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		// Only a real change to a non-zero size triggers work. The old bitmap is dropped because
		// its dimensions no longer match, and redraw allocates one at the new size.
		if(newWidth != 0 && newHeight != 0 && (mWidth != newWidth || mHeight != newHeight)) {
			init(newWidth, newHeight);
			mKeyboardBitmap = null;
			redraw();
			invalidate();
		}

		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int pointerIndex;
		// ACTION_MASK removes the pointer index bits so multi-touch down and up events match their
		// cases. Moves, cancels and other actions fall through to the default View handling.
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// ACTION_DOWN and ACTION_UP always concern the first pointer, so index 0 is used.
				// Pointer down and up events read the index of the finger that changed.
				mTouchHandler.touchDown(event.getX(), event.getY(), event.getPointerId(0));
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
				pointerIndex = event.getActionIndex();
				mTouchHandler.touchDown(event.getX(pointerIndex), event.getY(pointerIndex),
						event.getPointerId(pointerIndex));
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				mTouchHandler.touchUp(true, event.getPointerId(event.getActionIndex()));
				return true;
			case MotionEvent.ACTION_UP:
				mTouchHandler.touchUp(true, event.getPointerId(0));
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	/**
	 * Repainting the enter key first reapplies the current mode so its icon or text is current.
	 * Only the key's rectangle is invalidated, limiting the screen update to that area.
	 */
	private void invalidateKey(KeyboardKey key) {
		if(key.equals(mKeyboardXml.getEnterKey())) {
			setEnterKey(mEnterKeyMode);
		}

		redrawKey(key);
		invalidate(key.getBounds());
	}

	public void setKeyHandler(KeyboardButtonHandler handler) {
		mKeyHandler = handler;
	}

	private void throwKeyPressEvent(int[] codes, boolean isButton) {
		if(mKeyHandler != null) {
			mKeyHandler.onKeyboardButtonSingle(codes, isButton);
		}
	}

	private void throwKeyDownEvent(KeyboardKey key) {
		if(mKeyHandler != null) {
			mKeyHandler.onKeyboardButtonDown(key);
		}
	}

	private void throwKeyHeldEvent(KeyboardKey key) {
		if(mKeyHandler != null) {
			mKeyHandler.onKeyboardButtonHeld(key);
		}
	}

	/**
	 * A change in shift alters the case of every letter key, so the whole keyboard is repainted
	 * rather than single keys.
	 */
	public void setShifted(boolean shifted) {
		if(shifted != mShifted) {
			mShifted = shifted;
			redraw();
			invalidate();
		}
	}

	public boolean isShifted() {
		return mShifted;
	}

	/**
	 * Only the shift key shows this state, so only that key is repainted, and only when the layout
	 * has one.
	 */
	public void setDoubleShifted(boolean doubleShifted) {
		if(mDoubleShifted != doubleShifted) {
			mDoubleShifted = doubleShifted;
			if(mKeyboardXml.getShiftKey() != null) {
				invalidateKey(mKeyboardXml.getShiftKey());
			}
		}
	}

	/**
	 * Search and any unlisted mode show an icon. Send, Go, Next and Done show localized text.
	 * setEnterKeyIcon and setEnterKeyText each repaint the key into the bitmap but do not
	 * invalidate the view.
	 */
	public void setEnterKey(KeyboardEnterKeyType keyType) {
		KeyboardKey key = mKeyboardXml.getEnterKey();
		mEnterKeyMode = keyType;

		switch(keyType) {
			case Search:
				setEnterKeyIcon(mThemeManger
						.getImage(ThemeImage.keyboard_search_key, key, getContext()));
				break;
			case Send:
				setEnterKeyText(R.string.enter_key_send);
				break;
			case Go:
				setEnterKeyText(R.string.enter_key_go);
				break;
			case Next:
				setEnterKeyText(R.string.enter_key_next);
				break;
			case Done:
				setEnterKeyText(R.string.enter_key_done);
				break;
			default:
				setEnterKeyIcon(mThemeManger
						.getImage(ThemeImage.keyboard_return_key, key, getContext()));
				break;
		}
	}

	public void setEnterKeyIcon(int iconRes) {
		if(mKeyboardXml.getEnterKey() != null) {
			mKeyboardXml.getEnterKey().setIconFromResource(iconRes);
			// Clearing the text matters because drawKey draws text whenever it is present and
			// falls back to the icon only when the text is null.
			mKeyboardXml.getEnterKey().setDisplayText(null);
			redrawKey(mKeyboardXml.getEnterKey());
		}
	}

	public void setEnterKeyText(int textRes) {
		if(mKeyboardXml.getEnterKey() != null) {
			// The old icon is left in place, but drawKey draws text whenever text is set, so the
			// icon does not show.
			mKeyboardXml.getEnterKey().setDisplayText(getResources().getString(textRes));
			redrawKey(mKeyboardXml.getEnterKey());
		}
	}

	@Override
	public void setTheme(String named) {
		// Shift icons are theme images, so their cached copies are dropped and decoded again from
		// the newly loaded theme. Dropping the bitmap makes redraw repaint every key with the new
		// theme.
		mShiftHeldBitmap = null;
		mShiftOnBitmap = null;
		mThemeManger.loadTheme(getContext(), named);
		mKeyboardBitmap = null;
		redraw();
	}
}
