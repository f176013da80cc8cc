/*
 * Custom view that renders lightly tagged text with per-character color, bold and link styling,
 * justifying every wrapped line to fill the available width. setText parses the string into a flat
 * list of CharCell objects. onMeasure splits that list into Line objects and sizes the view from
 * them, and onDraw paints each line while recording each cell's x and y hit ranges. onTouchEvent
 * reads those ranges from the last draw to report a tapped link to the label click listener.
 * Parsing must come before measuring, and drawing before hit testing, because each step uses state
 * the previous one left in the shared fields.
 */
package com.mivaria.operate.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mivaria.operate.ResUtil;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.support.AlResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p> 支持标签样式的文本控件
 * <p/>
 * <br/><pre>
 * 支持换行标签：<br/><br/>
 * 支持标签效果：<br/>
 * 1.支持标签内关键字上色：<font color="#ff0000">示例文字</font><br/>
 * 2.支持标签内关键字上色并加粗：<b><font color="#ff0000">示例文字</font></b><br/>
 * 3.支持标签内关键字加粗：<b>示例文字</b><br/>
 * 4.支持标签内关键字加超链：<a href="http://www.site.example/">示例文字</a><br/>
 * 5.支持标签内关键字上色并加超链：<a href="http://www.site.example/" style="color:#ff0000">示例文字</a><br/>
 * 6.支持重置字号，单位为 sp：<font size="14"/><br/>
 * </pre>
 */
public class AlignTextView extends View {

    /**
     * Alternatives in order, with their capture groups: colored font (1 color, 2 text), bold
     * colored font (3, 4), bold (5), link (6 href, 7 text), styled link (8 href, 9 color, 10
     * text), font size (11), and line break with no group. Content groups use \S, so a tagged run
     * containing whitespace does not match and its tags stay as literal characters.
     */
    public static final String RICH_TEXT_PATTERN =
            "<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>|" +
                    "<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>|" +
                    "<b\\s*?>(\\S*?)</b\\s*?>|" +
                    "<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|" +
                    "<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|" +
                    "<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>|" +
                    "<br\\s*?/\\s*?>";

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.DITHER_FLAG);  //画笔

    /**
     * Filled during onDraw in line order and read by drawLine to give each line after the first a
     * vertical hit band that starts at the previous baseline.
     */
    public final ArrayList<Float> lineBaselines = new ArrayList<>(); //保存每一行的baseline

    /**
     * Rebuilt by layoutText on every measure pass.
     */
    public final List<Line> lines = new ArrayList<>();  //用于缓存分行

    /**
     * Rebuilt by parseText. The same cells are referenced from lines, and drawLine writes their
     * hit ranges in place.
     */
    public final List<CharCell> chars = new ArrayList<>();  //用于缓存处理后文本

    public AlResultCallback<String> labelClickListener;

    /**
     * Time of the last ACTION_DOWN, used to ignore releases that come more than 500 ms later.
     */
    public long lastDownTime;

    /**
     * Pixel size of 1 sp, and below it of 1 dp, for the current display metrics; the setters
     * multiply their arguments by these.
     */
    public final float spPx;

    public final float dpPx;

    public float textSize;     //文字大小

    public float lineSpacing;    //行间距

    public int textColor;      //文字颜色

    public float padding;        //当前控件内边距

    /**
     * Extra space in pixels added before the first baseline and, counted twice, to the measured
     * height.
     */
    public float topOffset;

    /**
     * Height of a bold line from font metrics top to bottom, recomputed whenever text is set.
     */
    public float lineHeight;

    public String text = "";       //待解析的文本

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        spPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        dpPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        initPaint();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //在onMeasure阶段对分行后的行高进行累加获取高度
        float height = layoutText(MeasureSpec.getSize(widthMeasureSpec));
        // The width spec's mode is ignored: layoutText uses only its size, and the view then
        // claims exactly the widest line. Wrapped lines are justified to the full width, so text
        // that wraps measures at the full given width, while single-line text measures only as
        // wide as that line plus padding. Both sizes are truncated to int.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) measureMaxWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
    }

    public void setPadding(float value) {
        // Converted from dp to pixels and applied on the next measure pass.
        padding = value * dpPx;
    }

    @SuppressWarnings("unused")
    public void setTopOffset(float value) {
        topOffset = value * dpPx;
    }

    /**
     * Text size is set before setText so that the parsed text and the line height use it, though a
     * font size tag inside the text still overrides it during parsing. An empty text hides the
     * view. A null text also hides it, but setText then keeps the previous content.
     */
    public void setTextWithStyle(String text, @ColorRes int colorRes, float lineSpacing, int textSize) {
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        setTextColor(ResUtil.getColorById(colorRes));
        setLineSpacing(lineSpacing);
        setTextSizeScaled(textSize);
        setText(text);
        invalidate();
    }

    @SuppressWarnings("unused")
    public void applyText(String text, @ColorRes int colorRes, float lineSpacing, int textSize) {
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        setTextColor(ResUtil.getColorById(colorRes));
        setLineSpacing(lineSpacing);
        setTextSizeScaled(textSize);
        setText(text);
    }

    @Override
    public void onDraw(Canvas canvas) {
        //设置画笔
        paint.setStyle(Paint.Style.FILL);
        // Cleared before drawing so that index i always holds the baseline of line i from this
        // pass.
        lineBaselines.clear();
        //绘制起始Baseline
        float baseline = textSize + topOffset;
        //循环绘制每行文本
        for (int i = 0; i < lines.size(); i++) {
            //绘制
            drawLine(canvas, lines.get(i), baseline, i);
            //保存绘制后新的baseline
            lineBaselines.add(baseline);
            // Example: with textSize 26, topOffset 0, lineHeight 30 and lineSpacing 3, the
            // baselines fall at 26, 59 and 92.
            baseline += (lineHeight + lineSpacing);  //baseline累加行高，并添加行间距
        }
    }

    public void setOnALabelClick(AlResultCallback<String> listener) {
        labelClickListener = listener;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for the down event keeps the view receiving the gesture, so the matching
        // ACTION_UP arrives here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastDownTime = System.currentTimeMillis();
                performClick();
                break;
            case MotionEvent.ACTION_UP:
                // A release more than 500 ms after the press checks no links.
                if (System.currentTimeMillis() - lastDownTime > 500) {
                    break;
                }
                float x = event.getX();
                float y = event.getY();
                // Scans cells in text order using the ranges recorded by the last onDraw; cells
                // never drawn have null ranges and are skipped. The first cell with a non-empty
                // link whose ranges hold the touch point triggers the listener, and the event then
                // returns false.
                for (CharCell cell : chars) {
                    //获取触碰点间距开始（x,y）和间距结束（x,y）
                    if (cell.xRange != null && cell.yRange != null) {
                        float startX = cell.xRange[0];
                        float endX = cell.xRange[1];
                        if (isInRange(x, startX, endX)) {
                            float startY = cell.yRange[0];
                            float endY = cell.yRange[1];
                            if (isInRange(y, startY, endY) && !TextUtils.isEmpty(cell.link)
                                    && labelClickListener != null) {
                                labelClickListener.onResult(new AlResult<>(AlResult.OK, cell.link));
                                return false;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    public boolean isInRange(float x, float startX, float endX) {
        // True only when startX <= x <= endX. For x = 5 in [3, 8], max and min are both 5; for x =
        // 9, max is 9 and min is 8.
        return (Math.max(startX, x) == Math.min(x, endX));
    }

    /**
     * 基础默认设置项
     */
    public final void initPaint() {
        // Defaults are 13 sp text, no padding or offset, line spacing one tenth of the text size
        // in pixels, and black text. Parsing the empty text leaves chars empty, so the first
        // layout yields a single empty line.
        textSize = spPx * 13;   //默认sp单位为13
        padding = 0 * dpPx;     //默认padding为0dp
        topOffset = 0 * dpPx;     //默认topOffset为0dp
        lineSpacing = textSize * 0.1f;     //默认行间距为默认字体0.1
        textColor = Color.BLACK;    //默认字体颜色为黑色
        text = "";
        parseText();
        updateLineHeight();                 //更新行高
        paint.setColor(textColor);          //设置文字颜色
        paint.setTextSize(textSize);        //设置文字大小
    }

    /**
     * 设置字体大小单位为sp
     */
    public final void setTextSizeScaled(float textSize) {
        // Does not recompute lineHeight; callers going through setText get it updated by
        // updateLineHeight afterward.
        this.textSize = textSize * spPx;
        paint.setTextSize(this.textSize);
    }

    /**
     * 设置行间距
     */
    public final void setLineSpacing(float lineSpacing) {
        // Takes dp, unlike the initPaint default, which is derived from the text size.
        this.lineSpacing = lineSpacing * dpPx;
    }

    /**
     * 设置文字颜色
     */
    public final void setTextColor(int color) {
        textColor = color;
        paint.setColor(textColor);
    }

    /**
     * 设置文本
     */
    public final void setText(String text) {
        // Null leaves the current text and layout untouched.
        if (text == null) {
            return;
        }
        this.text = text;
        // Parsing comes first because a font size tag can change textSize, and updateLineHeight
        // must then measure with the new size before the new layout is requested.
        parseText();
        updateLineHeight();
        requestLayout();
    }

    /**
     * 在指定baseLine画每行的文本
     */
    public final void drawLine(Canvas canvas, Line line, float baseLine, int lineNum) {
        int len = line.cells.length;
        float x = padding;  //x轴的起始为默认点为padding
        for (int i = 0; i < len; i++) {
            CharCell cell = line.cells[i];
            // Typeface and color are set for each cell because neighbouring cells can differ in
            // style.
            paint.setTypeface(cell.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            paint.setColor(cell.color);
            canvas.drawText(cell.text, x, baseLine, paint);
            // 更新字符对应的宽度范围
            cell.xRange = new float[]{x, x + cell.width + line.spacing};

            // Vertical hit band: the first line spans from the top of the view to its baseline,
            // and each later line spans from the previous line's baseline in lineBaselines to its
            // own.
            float[] yRange;
            if (lineNum == 0) {
                yRange = new float[]{0, baseLine};
            } else {
                float[] rangeBefore = new float[]{lineBaselines.get(lineNum - 1), baseLine};
                yRange = rangeBefore;
            }
            cell.yRange = yRange;

            // Advances by the justified spacing as well as the glyph width, so the gap follows
            // every cell, including the last one on the line.
            x += cell.width + line.spacing;
        }
    }

    /**
     * 根据现有规则对文本进行分行，计算每行的行宽等等相关
     */
    public final float layoutText(float width) {
        // Always ends with at least one line, even for empty text, because the last line is added
        // unconditionally after the loop; measureMaxWidth depends on that. Height example: 3 lines
        // with lineHeight 30, lineSpacing 3 and topOffset 0 give 3 * 33 - 3 = 96.
        lines.clear();  //全局lines用来保存当前文本所有分行
        //在分行前对状态进行初始化
        float c_width = 0;
        int start = 0, i = 0;

        // Example: a width of 300 with padding 10 leaves 280 for characters.
        float workingWidth = width - padding * 2; //第一步获取有效宽度需要在总宽度上去掉左右padding
        // 循环对文本做分行处理
        while (i < chars.size()) {
            CharCell cell = chars.get(i);
            // A break cell closes the current line without joining it, since buildLine's end index
            // is exclusive. The break cell is never measured, so its width stays 0.
            if (cell.newline) {
                // 当前字符为换行符，换行符到换行符为一行，所以直接构建line并对状态初始化
                lines.add(buildLine(start, i, 0));
                start = i + 1;
                c_width = 0;
                i++;
            } else {
                // 对当前字符进行测量获得宽度，通过宽度做叠加最终选择出一行能容纳的字符
                paint.setTypeface(cell.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // 测量字符
                float charWidth = cell.width = paint.measureText(cell.text);
                // The char that overflows starts the next line, and the line just closed is spread
                // over the full working width.
                if (c_width + charWidth > workingWidth) {
                    // 选出的行宽已经大于总有效宽度，进入行构建，start -> i-1刚好为当前行的所有字符
                    float spacing = (workingWidth - (c_width + charWidth) + charWidth) / (i - start);
                    // The spacing formula simplifies to (workingWidth - c_width) / (i - start),
                    // the leftover width shared by the chars of the closed line. For example, with
                    // 280 available and 10 chars totalling 270, each gets 1 px, so the line ends
                    // exactly at 280.
                    lines.add(buildLine(start, i, spacing));
                    start = i;
                    // The new line's running width starts with the overflowing char already
                    // counted.
                    c_width = charWidth;
                } else {
                    c_width += charWidth;
                }
                i++;
            }
        }

        // 对最后一行做收尾处理，整理剩余的字符
        lines.add(buildLine(start, chars.size(), 0));

        //返回总行数相加后的最终高度
        //通过计算剔除掉最后一行lineSpacing得到总高度,并加上上下两侧的topOffset
        return lines.size() * (lineHeight + lineSpacing) - lineSpacing + topOffset * 2;
    }

    /**
     * 测算出文本的最大宽度
     */
    public final float measureMaxWidth() {
        List<Float> widths = new ArrayList<>();
        //遍历每行，将每一个字的宽度相加保存到widths后取出其中最大宽度即为最大行宽
        for (Line line : lines) {
            // A line's width is its cells plus their spacing plus both paddings; for a justified
            // line this adds back up to the full given width.
            float width = padding * 2;  //默认计算都从左padding为起始
            for (CharCell cell : line.cells) {
                width += (cell.width + line.spacing);
            }
            widths.add(width);
        }
        // lines is never empty after layoutText, so max always has an element to return.
        return Collections.max(widths);
    }

    /**
     * 更新行高
     */
    public final void updateLineHeight() {
        paint.setTextSize(textSize);
        // Bold metrics are used so that a line fits both bold and regular cells. This leaves the
        // paint bold, which drawLine and layoutText reset for each cell.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fm = paint.getFontMetrics();
        lineHeight = fm.bottom - fm.top;
    }

    /**
     * end is exclusive. The cells are referenced, not copied, so hit ranges written while drawing
     * are also visible through chars.
     */
    public final Line buildLine(int start, int end, float spacing) {
        Line line = new Line();
        line.cells = new CharCell[end - start];
        line.spacing = spacing;
        for (int i = start; i < end; i++) {
            line.cells[i - start] = chars.get(i);
        }
        return line;
    }

    public final void parseText() {
        chars.clear();
        // First pass collects each tag match as a Span; the matching alternative is found by
        // testing its groups in pattern order.
        Pattern pattern = Pattern.compile(RICH_TEXT_PATTERN);
        List<Span> list = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            Span span = new Span();
            span.raw = matcher.group(0);

            if (matcher.group(1) != null) {
                // <font color="xxx"></font>
                span.color = parseColorOrDefault(matcher.group(1));
                span.content = matcher.group(2);
            } else if (matcher.group(3) != null) {
                // <b><font color="xxx"></font></b>
                span.color = parseColorOrDefault(matcher.group(3));
                span.content = matcher.group(4);
                span.bold = true;
            } else if (matcher.group(5) != null) {
                // <b></b>
                span.content = matcher.group(5);
                span.bold = true;
                span.color = textColor;
            } else if (matcher.group(6) != null) {
                // <a href="xxx"></a>
                span.href = matcher.group(6);
                span.content = matcher.group(7);
                span.color = textColor;
            } else if (matcher.group(8) != null) {
                // <a href="xxx" style="color:xxx"></a>
                span.href = matcher.group(8);
                span.color = parseColorOrDefault(matcher.group(9));
                span.content = matcher.group(10);
            } else if (matcher.group(11) != null) {
                // <font size="xxx"/>
                float sizeSp = 13;
                // An unparsable size keeps 13 sp. Either way, textSize changes for the whole view,
                // not only for the text after the tag, and the span contributes one empty cell.
                try {
                    sizeSp = Float.parseFloat(matcher.group(11));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                setTextSizeScaled(sizeSp);
                span.content = "";
            } else {
                // Only the line-break alternative has no groups; the literal content enter marks
                // it for the second pass.
                span.content = "enter";
            }
            list.add(span);
        }

        int s = 0;
        for (Span span : list) {
            // Second pass: finds each match's raw text, searching from the end of the previous
            // match, and emits the untagged chars before it as plain cells in textColor.
            int e = text.indexOf(span.raw, s);
            for (int i = s; i < e; i++) {
                CharCell cell = new CharCell(textColor);
                cell.text = String.valueOf(text.charAt(i));
                chars.add(cell);
            }
            // A cell with empty text measures to zero width, so it takes no space in the line.
            if (span.content.isEmpty()) {
                CharCell cell = new CharCell(textColor);
                cell.text = "";
                chars.add(cell);
            } else if (span.content.equals("enter")) {
                CharCell cell = new CharCell(textColor);
                cell.text = "";
                cell.newline = true;
                chars.add(cell);
            } else {
                for (char c : span.content.toCharArray()) {
                    CharCell cell = new CharCell(textColor);
                    cell.text = String.valueOf(c);
                    cell.color = span.color;
                    cell.bold = span.bold;
                    cell.link = span.href;
                    chars.add(cell);
                }
            }
            // Example: for ab<b>c</b>d, chars become a, b, bold c and d, with s moving past the
            // tag to index 10 before the tail loop adds d.
            s = e + span.raw.length();
        }
        for (int i = s; i < text.length(); i++) {
            CharCell cell = new CharCell(textColor);
            cell.text = String.valueOf(text.charAt(i));
            chars.add(cell);
        }
    }

    /**
     * Falls back to the current text color when Color.parseColor rejects the value.
     */
    private int parseColorOrDefault(String value) {
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return textColor;
        }
    }

    /**
     * One tag match; raw is the full matched text and is used to locate the match in the source
     * string.
     */
    public static class Span {
        public String raw;
        public String content;
        public String href;
        public int color;
        public boolean bold;
    }

    /**
     * One drawable character with its style, its measured width and, after a draw, its hit ranges.
     * It starts in the given text color.
     */
    public static class CharCell {
        public String text;
        public String link;
        public float width;
        public boolean newline;
        public int color;
        public boolean bold;
        public float[] xRange;
        public float[] yRange;

        public CharCell(int textColor) {
            color = textColor;
        }
    }

    /**
     * spacing is the extra gap after every cell of the line; it is 0 for lines ended by a break or
     * by the end of the text.
     */
    public static class Line {
        public CharCell[] cells;
        //行字符间距，默认字符之间不留间隙，平均分配
        public float spacing;
    }
}
