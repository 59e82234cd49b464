package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Bar chart of the seven values that AppController.showChart prepares (oldest first), with
 * their date labels, the good value (target or average) as a dotted line and the formatted
 * texts of the top value and the good value. Back goes through AppController.commandAction.
 */
public final class ChartScreen extends Canvas {
    private String title = "";
    private float[] values;
    private String[] labels;
    private float goodValue;
    private boolean hasData;
    private float maxValue;
    private String maxText = "";
    private String goodText = "";

    public ChartScreen(AppController controller) {
        addCommand(AppController.backCommand);
        setCommandListener(controller);
    }

    /**
     * title is "name (unit)"; values and labels the seven slots (null when hasData is false);
     * goodValue the target or average, drawn as a line; unit is already part of the title;
     * maxValue the largest value; maxText and goodText those two values formatted for display;
     * controller is the listener the constructor already set.
     */
    public final void setChart(String title, float[] values, String[] labels, float goodValue,
            boolean hasData, String unit, float maxValue, String maxText, String goodText,
            AppController controller) {
        this.title = title;
        this.values = values;
        this.labels = labels;
        this.goodValue = goodValue;
        this.hasData = hasData;
        this.maxValue = maxValue;
        this.maxText = maxText;
        this.goodText = goodText;
        repaint();
    }

    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);

        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int fh = small.getHeight();
        g.setColor(0x000000);
        g.setFont(bold);
        g.drawString(title, w / 2, 2, Graphics.TOP | Graphics.HCENTER);
        int top = bold.getHeight() + 4;

        g.setFont(small);
        if (!hasData) {
            g.drawString("No values have been saved", w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }

        // Two label rows when seven labels do not fit side by side
        int slot = (w - 4) / 7;
        int labelRows = 1;
        for (int i = 0; i < 7; i++) {
            // When hasData is true, labels and values must hold at least seven entries each.
            if (small.stringWidth(labels[i]) > slot - 2) {
                labelRows = 2;
            }
        }
        int chartTop = top + fh + 2;
        // base leaves room for every label row plus a 4 pixel margin at the bottom.
        int base = h - labelRows * fh - 4;
        int chartHeight = base - chartTop;

        // The scale covers both the top value and the good value
        float scale = maxValue;
        if (goodValue > scale) {
            scale = goodValue;
        }
        // The fallback of 1 avoids dividing by zero when every value and the good value are zero
        // or negative.
        if (scale <= 0.0f) {
            scale = 1.0f;
        }

        g.drawString(maxText, 2, top, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xCCCCCC);
        g.drawLine(2, chartTop, w - 2, chartTop);

        for (int i = 0; i < 7; i++) {
            int x = 2 + i * slot;
            float v = values[i];
            // A zero or negative value draws no bar, but its label is still drawn.
            if (v > 0.0f) {
                // A value of 50 on a scale of 100 with a chartHeight of 120 gives a 60 pixel bar.
                int barHeight = (int) (v / scale * chartHeight);
                g.setColor(0x3366CC);
                // The bar fills the middle two thirds of its slot: with a slot of 33 it starts at
                // x + 5 and is 22 wide.
                g.fillRect(x + slot / 6, base - barHeight, slot - slot / 3, barHeight);
            }
            g.setColor(0x000000);
            // Labels alternate between the rows, so neighbouring labels do not overlap.
            int row = labelRows == 2 ? i % 2 : 0;
            g.drawString(labels[i], x + slot / 2, base + 2 + row * fh, Graphics.TOP | Graphics.HCENTER);
        }

        g.setColor(0x000000);
        g.drawLine(2, base, w - 2, base);
        g.drawLine(2, chartTop, 2, base);

        // Because scale is at least goodValue, the line never rises above chartTop.
        if (goodValue > 0.0f) {
            int y = base - (int) (goodValue / scale * chartHeight);
            g.setColor(0xCC0000);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(2, y, w - 2, y);
            g.setStrokeStyle(Graphics.SOLID);
            g.drawString(goodText, w - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
