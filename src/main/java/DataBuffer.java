/**
 * Holds drawing data: two pairs of coordinate arrays, two strings, several counters, and a table
 * of three-int rows that addEntry grows by one row per call. clear() drops the arrays, strings and
 * counts. It leaves visible, selected, drawOrder, kind, requiredCounts and currentCounts as they
 * were.
 */
public final class DataBuffer 
{
	
	public void addEntry(int first, int second, int third)
	{
		if(entries == null)
		{
			entries = new int[1][3];
		}
		else
		{
			// Every add after the first copies all rows into an array one row longer, so n adds
			// cost O(n²) copying. entryCount always equals the number of rows in entries.
			int grown[][] = new int[entryCount + 1][3];
			System.arraycopy(entries, 0, grown, 0, entryCount);			
			entries = grown;
		}
		entries[entryCount][0] = first;
		entries[entryCount][1] = second;
		entries[entryCount][2] = third;
		entryCount++;
	}
	
	public void clear()
	{
		xTemp = null;
		yTemp = null;
		xPoints = null;
		yPoints = null;
		titleText = null;
		subtitle = null;
		count = 0;
		lineCount = 0;
		pointCount = 0;
		entryCount = 0;
		entries = null;
	}
	
	public DataBuffer() {
		// selected starts at -1 and clear() does not reset it.
		selected = -1;
		visible = false;
	}
		
	public boolean visible;
	public int drawOrder;
	public int kind;
	public int count;
	public int pointCount;
	public int lineCount;
	public int entryCount;
	public int selected;
	public int xTemp[];
	public int yTemp[];
	public int xPoints[];
	public int yPoints[];
	public int entries[][];
	public int requiredCounts[];
	public int currentCounts[];
	public String titleText;
	public String subtitle;
}
