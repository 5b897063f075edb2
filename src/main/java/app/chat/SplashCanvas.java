/*
 * Splash screen animated by its own thread. A box image moves across the screen over screenWidth
 * frames, then a text line blinks until a key or pointer press calls stop. stop ends the thread's
 * loop and returns control through AppState.handleBack.
 */
package app.chat;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends BaseCanvas implements Runnable {

    Image logoImage;
    Image boxImage;
    int frame = 0;
    boolean blinkOn;
    /**
     * Written by the UI thread in stop and polled by the animation thread to end both loops.
     */
    volatile boolean stopped = false;

    public SplashCanvas() {
        this.logoImage = loadImage("/u/images/MainPic.png");
        this.boxImage = loadImage("/u/images/bbox.png");
        new Thread(this).start();
    }

    public final void run() {
        while (true) {
            // The first phase runs screenWidth frames lasting 2000/screenWidth ms each, about two
            // seconds in total; a width of 176 gives 11 ms per frame.
            if (this.stopped || this.frame >= screenWidth) break;
            try {
                // The text shows for frames 0 to 14 of every 30.
                this.blinkOn = this.frame % 30 >= 0 && this.frame % 30 < 15;
                Thread.sleep(2000 / screenWidth);
                repaint();
                serviceRepaints();
            } catch (Exception e) { /* ignore */
            }
            this.frame++;
        }
        // After the first phase the text toggles every 300 ms until stopped.
        while (!this.stopped) {
            try {
                Thread.sleep(300);
            } catch (Exception e) { /* ignore */
            }
            this.blinkOn = !this.blinkOn;
            repaint();
            serviceRepaints();
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        if (this.logoImage != null) {
            g.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The box is hidden from the last frame of the first phase onward.
        if (this.boxImage != null && this.frame < screenWidth - 1) {
            // x runs from screenWidth toward 0 while y grows in proportion to the frame. For a 176
            // by 208 screen, frame 88 draws the box at x 88, y 104.
            g.drawImage(this.boxImage, screenWidth - this.frame, (this.frame * screenHeight) / screenWidth, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xe1007d);
        if (this.blinkOn) {
            g.drawString("    chatgame.example", screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xff00ff);
        g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenWidth / 2, screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void stop() {
        this.stopped = true;
        AppState.handleBack();
        this.logoImage = null;
    }

    protected final void keyPressed(int keyCode) {
        stop();
    }

    protected final void pointerPressed(int x, int y) {
        stop();
    }
}
