/*
 * Abstract frame-driven widget with two phases. After start, draw shows a pie-style progress meter
 * while tick advances progress. Once the phase ends, maxValue becomes 0; from then on draw calls
 * paintCanvas, and tick forwards the held key to onKey and then calls update. The first tick only
 * calls init.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public abstract class ProgressWidget {
	protected CompletionListener listener;
	public Graphics graphics;
	/**
	 * -128 marks no key held; releaseKey restores it only when the released key matches.
	 */
	public int keyCode = -128;

    protected int screenWidth = 640;
    protected int screenHeight = 360;
	
	public final void setListener(CompletionListener listener) {
        this.listener = listener;
    }
	
	private int duration;
	protected boolean running;
	protected int progress = -1;
	protected int state;
	
	protected byte stepSize = 20;
	protected int originX, originY, width = 30, height = 30;
	protected int endValue;
	protected int maxValue;
	protected int pointerX = -1;
	protected int pointerY = -1;

	private boolean firstFrame = true;
	
	public abstract void init();
	protected abstract void paintCanvas(Graphics g);
	protected abstract void onKey(int keyCode);

	// Initialization information.
	public final void start(int expectStepNum, boolean bLoading) {
		progress = -1;
		maxValue = stepSize;
		// Centres the meter horizontally, 20 pixels above the bottom edge; with the default sizes
		// this gives 305, 310.
		originX = (screenWidth - width) / 2;
		originY = screenHeight - height - 20;
		duration = expectStepNum;
		running = bLoading;
	}

	public final void draw(Graphics g) {
		if (maxValue == 0 || !running){
		    paintCanvas(g);
		}else{
		    paintProgress(g, originX, originY, width, height);
		}
	}
	
	public void paintProgress(Graphics g, int originX, int originY, int width, int height) {
        // 填充背景
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        // 外框
        g.setColor(16777215);
        g.drawRect(originX, originY, width, height);
        
        // 绘制饼图，填充前景
        g.fillArc(originX, originY, width, height, ((progress < 0 ? 0 : progress) * 360 / maxValue));
        
        // Integer division: progress 5 of 20 shows 25 % and passes 90 as the arc value.
        g.drawString((progress < 0 ? 0 : progress) * 100 / maxValue + " %", originX + 2, originY - 5, 36);
    }

	public final void releaseKey(int keyCode) {
		if (this.keyCode == keyCode) {
			this.keyCode = -128;
		}
	}

	protected abstract boolean update();

	public final void tick() {
		if (firstFrame) {
			firstFrame = false;
			init();
		} else if (maxValue != 0) {
			// With progress -1 the check is skipped once. State -2, or progress reaching maxValue
			// (20 by default), ends the phase; state 3 holds progress in place.
			if (progress != -1) {
				state = computeState(progress);
				if (progress < maxValue && state != -2) {
				    
				} else {
					progress = maxValue;
					maxValue = 0;
					endValue = duration;
					state = 0;
				}
			}
			if (state != 3 && state != -2) {
				progress++;
			}
		} else {
			onKey(keyCode);
			update();
		}
	}

	public abstract int computeState(int progress);
	public abstract void onFinished();
}
