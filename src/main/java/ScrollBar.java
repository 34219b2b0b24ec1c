/*
 * A vertical scroll track that draws a bordered box and a thumb sprite. setup fixes the size and
 * derives an 8.8 fixed-point pixels-per-line step. Each paint call first recomputes the thumb's y
 * from the current line, so setup must run before paint.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollBar 
{
    /**
     * When every line fits, travel and step are 0.
     */
    public void setup(int w, int h, int viewportLines, int totalLines)
    {
    	position = 0;
    	trackWidth = w;
    	trackHeight = h;
    	maxValue = totalLines;
        if(totalLines <= viewportLines)
        {
            travel = 0;
            step = 0;
            return;
        } else
        {        	
            // Reserves 14 pixels of the track height. step is travel·256/(lines − 1): for example,
            // height 100 and 44 lines give travel 86 and step 512, which is 2 pixels per line.
            travel = trackHeight - 6 - 8;
            step = (travel << 8) / (maxValue - 1);
            return;
        }
    }
      
    private void updatePosition(int top, int r)
    {
    	if(r < 0)
    	{
    		position = 0;
    	}
    	else
    	{
    		position = r;
    	}
    	        
        // Pins the thumb to the bottom at the last line, so truncated steps cannot leave a gap
        // there.
        if(r >= maxValue - 1 && r != 0)
        {
            thumbY = top + 8 + travel;
            return;
        }
        
        // A negative line is drawn at position 0. The 8.8 step is shifted back to pixels.
        thumbY = (top + 8) - 1 + ((position * step) >> 8);
    }
    
    private static void drawThumb(Graphics g, int x, int y)
    {
    	GameCanvas.uiUnit.setAnimation(2, false);
    	GameCanvas.uiUnit.drawFrame(g, x, y, false, false, GameCanvas.uiUnit.getFrame(4), 0);
    }         

    public final void paint(Graphics g, int x, int y, int value) 
    {
        updatePosition(y, value);
        centerX = x + (trackWidth + 1) / 2;
        
        Painter.prepare(g);
        
        g.setColor(0x461808);      
        g.drawRect(x, y, trackWidth + 1, trackHeight + 1);
        
        g.setColor(0xbfa679);
        g.fillRect(x + 1, y + 1, trackWidth, trackHeight);
        
        // The sprite offsets (-3, -5) are applied to the track's centre and the thumb's y.
        drawThumb(g, centerX - 3, thumbY - 5);
    }

    public int step;
    private int position; 
    private int travel;
    private int maxValue;
    private int trackHeight;
    private int trackWidth;
    private int centerX;  
    private int thumbY;
 
	public ScrollBar() 
	{
		position = 0;
	}
}
