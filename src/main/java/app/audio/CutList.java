/*
 * Keeps an ordered list of crop and cut edits and maps positions between the original and edited
 * timelines. Each edit stores its range as given, plus that range passed through mapToEdited at
 * the moment it was added, so the order in which edits are added matters. isKept tests a position
 * against the stored mapped ranges, and AudioConverter uses it with millisecond timestamps to drop
 * decoded buffers.
 */
package app.audio;

import com.pridedex.voicerecorder.model.Bookmark;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CutList {

    public enum EditType
	{
		CROP,
		CUT
	}
	
	/**
	 * start and end are the values passed to addCrop or addCut; the mapped pair holds them after
	 * mapToEdited at add time.
	 */
	public static class Edit
	{
		public EditType type;
		public int start;
		public int end;
		private int mapped_start;
		private int mapped_end;
		
		public Edit(EditType type, int start, int end, int mapped_start, int mapped_end)
		{
			this.type = type;
			this.start = start;
			this.mapped_start = mapped_start;
			this.mapped_end = mapped_end;
			this.end = end;
		}
		
		static int getMappedStart(Edit edit)
		{
			return edit.mapped_start;
		}
		
		static int getMappedEnd(Edit edit)
		{
			return edit.mapped_end;
		}
	}

	private List<Edit> edits = new ArrayList<>();
	
	private final int totalLength;

	public CutList(int len)
	{
		this.totalLength = len;
	}
	
	/**
	 * A crop shifts every position by its start. A cut shifts only positions after its start, by
	 * the cut length, e.g. a cut of 1000–3000 maps 500 to 500 and 1500 to 3500.
	 */
	private int mapForward(Edit edit, int pos)
	{
		int delta = edit.type == EditType.CROP ?
				edit.start :  // crop: shift by the start of the cropped region
					(edit.start >= pos ?
							0 : (edit.end - edit.start));
		return pos + delta;
	}
	
	/**
	 * A crop is undone by subtracting its start. A cut subtracts its length from positions past
	 * its mapped start, e.g. a cut of 1000–3000 with mapped start 1000 maps 3500 back to 1500.
	 */
	private int mapBackward(Edit edit, int pos)
	{
		if (edit.type == EditType.CROP)
		{
            return pos - edit.start;
		}
		int delta = Edit.getMappedStart(edit) >= pos ?
                0 : (edit.end - edit.start);
		return pos - delta;
	}
	
	/**
	 * Maps the range through the existing edits before storing it, so the new edit's mapped range
	 * reflects every earlier edit.
	 */
	public void addCrop(int start, int end)
	{
        int mst = mapToEdited(start);
        int med = mapToEdited(end);
        this.edits.add( new Edit(EditType.CROP, start, end, mst, med));
	}
	
	public void addCut(int start, int end)
	{
		int mst = this.mapToEdited(start);
		int med = this.mapToEdited(end);
		this.edits.add( new Edit(EditType.CUT, start, end, mst, med));
	}
	
	public List<Edit> getEdits()
	{
		return this.edits;
	}
	
	/**
	 * A cut removes its length; a crop removes what lies before its start and after its end,
	 * measured against the running length. E.g. a total of 10000 with a crop of 2000–8000 gives
	 * 10000 - (2000 + 2000) = 6000.
	 */
	public int getEditedLength()
	{
        int len = this.totalLength;
		for (Edit e : (List<Edit>)this.edits) {
			len -= e.type == EditType.CUT ? (e.end - e.start) : e.start + (len - e.end);
		}
		return len;
	}
	
	/**
	 * Applies edits from newest to oldest; with no edits the position comes back unchanged.
	 */
	public int mapToEdited(int original_pos)
	{
        int pos = original_pos;
		for(int i = this.edits.size() - 1; i >= 0; i--)
		{
			pos = this.mapForward((Edit)this.edits.get(i), pos);
		}
		return pos;
	}
	
	public int mapToOriginal(int edited_pos)
	{
        int pos = edited_pos;
		for (int i = this.edits.size() - 1; i >= 0; i--)
		{
			pos = this.mapBackward((Edit)this.edits.get(i), pos);
		}
		return pos;
	}
	
	/**
	 * A position is dropped when it lies outside any crop's mapped range (both ends inclusive) or
	 * strictly inside any cut's mapped range. E.g. with a cut mapped to 1000–3000, 1000 and 3000
	 * are kept and 2000 is not.
	 */
	public boolean isKept(int pos_in_edited)
	{
		for (Edit e : (List<Edit>)this.edits) {
			if (e.type == EditType.CROP) {
				if (pos_in_edited < Edit.getMappedStart(e) || pos_in_edited > Edit.getMappedEnd(e)) {
					return false;
				}
			} else if (Edit.getMappedStart(e) < pos_in_edited && pos_in_edited < Edit.getMappedEnd(e)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Each bookmark position is scaled by 1000 and truncated to int for the checks, e.g. 2.5 is
	 * checked as 2500. Kept bookmarks become new Bookmark objects with the mapped position divided
	 * by 1000 again.
	 */
	public ArrayList remapBookmarks(List bookmarks)
	{
        ArrayList remapped = new ArrayList();
		for (Bookmark bookmark : (List<Bookmark>)bookmarks) {
			if (this.isKept((int)(bookmark.getPosition() * 1000))) {
                float pos = (float)this.mapToOriginal((int)(bookmark.getPosition() * 1000)) / 1000;
                remapped.add(new Bookmark(bookmark.getLabel(), pos));
			}
		}
		return remapped;
	}
	
	public boolean hasEdits()
	{
		return this.edits.size() > 0;
	}

    /**
     * Undoes the newest edit; throws IndexOutOfBoundsException when there are no edits.
     */
    public void removeLast()
    {
        this.edits.remove(this.edits.size() - 1);
    }

    /**
     * Returns -1 when the mapped position is at or past getEditedLength. Otherwise, edits are
     * checked from oldest to newest: a position before a crop's mapped start moves to that start,
     * and one inside a cut's mapped range (start inclusive) moves to the cut's mapped end.
     */
    public int nextKeptPosition(int posInEdited)
    {
        int posInOriginal = this.mapToOriginal(posInEdited);
        if (posInOriginal >= this.getEditedLength())
            return -1;

        int keptPos = posInEdited;
        for (Edit e : (List<Edit>)this.edits) {
            if (e.type == EditType.CROP) {
                if (posInEdited < Edit.getMappedStart(e)) {
                    keptPos = Edit.getMappedStart(e);
                }
            } else if (Edit.getMappedStart(e) <= posInEdited && posInEdited < Edit.getMappedEnd(e)) {
                keptPos = Edit.getMappedEnd(e);
            }
        }
        return keptPos;
    }
}
