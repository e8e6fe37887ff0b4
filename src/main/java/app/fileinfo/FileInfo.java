/*
 * Holds one item's completion flag, index, name, metadata map, title and start and end times, all
 * fixed at construction; only the attached File can change later, through setFile.
 */
package app.fileinfo;

import java.io.File;
import java.util.Map;

public class FileInfo {

	private final boolean complete;
	final int index;
	final Map metadata;
	final String name;
	final long endTime, startTime;
	final String title;
	/**
	 * Stays null until setFile is called.
	 */
	private File file = null;


	public FileInfo(boolean complete, int index, String name, Map metadata, String pTitle, long end, long start) {
		this.complete = complete;
		this.index = index;
		this.name = name;
		this.metadata = metadata;
		title = pTitle;
		this.endTime = end;
		this.startTime = start;
	}

	public String getTitle() {
		return title;
	}


	public void setFile(File file) {
		this.file = file;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * End minus start in whatever unit the caller passed, so start 1000 and end 4500 give 3500; a
	 * start after the end gives a negative result.
	 */
	public long getDuration() {
		return endTime - startTime;
	}

	public File getFile() {
		return file;
	}

	public Map getMetadata() {
		return metadata;
	}

	public String getName() {
		return name;
	}

	public boolean isComplete () {
		return complete;
	}
}
