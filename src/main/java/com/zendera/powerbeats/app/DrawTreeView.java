/*
 * Custom view sized at one fixed-height row per MatchSpeedData entry. onDraw first scans every row
 * for the longest time, so all bars are scaled against the same maximum. It then draws the centre
 * line and, row by row, each side's bar with its time label outside it, and the numbered node on
 * top. The colours compare the two times within the same row only.
 */
package com.zendera.powerbeats.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.zendera.powerbeats.bean.MatchSpeedData;

import java.util.List;

/**
 * 配速赛对比图: 中间一条竖线, 每公里一个圆点 (写公里数);
 * 左边是自己 (A) 这一公里的用时条, 右边是对手 (B) 的, 条长与用时成正比, 用时短的一方颜色更深。
 * 开始比赛 (MatchSpeed_c.TAG_SELECTGAME_MOVEMENT) 时只有对手的记录, 只画右边。
 */
public class DrawTreeView extends View {

	private static final int COLOR_A = 0xFF2E9AE0;
	private static final int COLOR_B = 0xFFF07A22;
	private static final int COLOR_LINE = 0xFFBBBBBB;

	private List<MatchSpeedData> list;
	/**
	 * Compared with MatchSpeed_c.TAG_SELECTGAME_MOVEMENT to decide whether side A is drawn.
	 */
	private int showTag;

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dotTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	/**
	 * Pixels per dp; every size below is given in dp and multiplied by this factor.
	 */
	private final float density;

	public DrawTreeView(Context context, List<MatchSpeedData> list, int showTag) {
		super(context);
		this.list = list;
		this.showTag = showTag;
		density = context.getResources().getDisplayMetrics().density;
		linePaint.setColor(COLOR_LINE);
		linePaint.setStrokeWidth(2 * density);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(12 * density);
		dotTextPaint.setColor(Color.WHITE);
		dotTextPaint.setTextSize(10 * density);
		dotTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	private float rowHeight() {
		// 40 dp per kilometre row. onMeasure and onDraw both use it, so the measured height fits
		// the drawing.
		return 40 * density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: 5 rows at density 2 need 5 × 80 = 400 px plus vertical padding. The width just
		// resolves the suggested minimum against the parent's spec.
		int height = (int) (getPaddingTop() + getPaddingBottom() + rowHeight() * list.size());
		setMeasuredDimension(
				resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int rows = list.size();
		if (rows == 0) {
			return;
		}
		// When false, A times are treated as 0, so A bars are skipped and A can never count as
		// faster.
		boolean drawA = showTag != MatchSpeed_c.TAG_SELECTGAME_MOVEMENT;
		float rowH = rowHeight();
		float dotR = 11 * density;
		float gap = 6 * density;
		float cx = getWidth() / 2f;
		float top = getPaddingTop();
		// Reserves room for a label in the widest expected form, plus a gap.
		float textW = textPaint.measureText("00' 00''") + gap;
		// 条的最大长度
		float maxBar = Math.max(0, cx - getPaddingLeft() - dotR - gap - textW);
		float barH = 12 * density;

		// Starts at 1, so the divisions below never divide by zero when every time is 0 or
		// negative.
		int maxTime = 1;
		for (MatchSpeedData m : list) {
			maxTime = Math.max(maxTime, Math.max(drawA ? m.getA_time() : 0, m.getB_time()));
		}

		// Runs from the centre of the first row to the centre of the last row.
		canvas.drawLine(cx, top + rowH / 2, cx, top + rowH * (rows - 0.5f), linePaint);

		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Shifts the baseline so the text is vertically centred on cy; dotTextShift does the same
		// for node labels.
		float textShift = -(fm.ascent + fm.descent) / 2;
		Paint.FontMetrics dfm = dotTextPaint.getFontMetrics();
		float dotTextShift = -(dfm.ascent + dfm.descent) / 2;

		for (int i = 0; i < rows; i++) {
			MatchSpeedData m = list.get(i);
			float cy = top + rowH * i + rowH / 2;
			int a = drawA ? m.getA_time() : 0;
			int b = m.getB_time();
			// A wins with a positive time that is smaller than B's, or when B has none. For
			// example, a=300 and b=0 means A is faster; a=b=300 means neither is.
			boolean aFaster = a > 0 && (b <= 0 || a < b);
			boolean bFaster = b > 0 && (a <= 0 || b < a);

			if (a > 0) {
				// Example: maxBar 200 px, a=300, maxTime=400 gives 150 px. The bar ends at the
				// node's edge and grows leftward.
				float len = maxBar * a / maxTime;
				float right = cx - dotR - gap;
				rect.set(right - len, cy - barH / 2, right, cy + barH / 2);
				barPaint.setColor(aFaster ? COLOR_A : lighter(COLOR_A));
				canvas.drawRoundRect(rect, barH / 2, barH / 2, barPaint);
				String s = m.getA_timeStr();
				// Right-aligned just left of the bar by subtracting the label's measured width.
				canvas.drawText(s, rect.left - gap - textPaint.measureText(s), cy + textShift, textPaint);
			}
			if (b > 0) {
				float len = maxBar * b / maxTime;
				float left = cx + dotR + gap;
				rect.set(left, cy - barH / 2, left + len, cy + barH / 2);
				barPaint.setColor(bFaster ? COLOR_B : lighter(COLOR_B));
				canvas.drawRoundRect(rect, barH / 2, barH / 2, barPaint);
				canvas.drawText(m.getB_timeStr(), rect.right + gap, cy + textShift, textPaint);
			}

			// 公里节点
			barPaint.setColor(aFaster ? COLOR_A : bFaster ? COLOR_B : COLOR_LINE);
			canvas.drawCircle(cx, cy, dotR, barPaint);
			canvas.drawText(String.valueOf(m.getIndex()), cx, cy + dotTextShift, dotTextPaint);
		}
	}

	private static int lighter(int color) {
		// Keeps the same RGB at 0x80 alpha, about half opacity.
		return Color.argb(0x80, Color.red(color), Color.green(color), Color.blue(color));
	}
}
