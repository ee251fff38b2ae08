/*
 * Reads chart collection files into a growing list of named entries, each holding chart UUIDs.
 * Each entry is tagged with a viewer number and module rank that come from the caller, not from
 * the file. A file must carry the expected signature and exactly VERSION, followed by an entry
 * count; each entry is a name, a UUID count and that many UUIDs. Format and I/O failures set codes
 * on the ErrorCode argument. findIndex and findGuids then search the list.
 */
package app.map;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import app.core.DbVersion;
import app.core.ErrorCode;
import app.core.GeoUtils;
import app.core.StorageFile;
import app.util.Cursor2;

public class ChartStore {

	public class ChartEntry {
		private String name;
		private int inViewer;
		private int moduleInViewer;
		private ArrayList<UUID> guids;
	}

	private ArrayList<ChartEntry> entries = new ArrayList<ChartEntry>();

	private static final DbVersion VERSION = new DbVersion(0, 0, 0, 1);

	public ChartStore() {}

	/**
	 * Scans from the newest entry back, so with entries A, B, A a search for A sets 2. An empty
	 * name never matches and sets -1.
	 */
	public boolean findIndex(String str, Cursor2 index) {
		ChartEntry info;

		if (str.length() > 0)
			for (int i = entries.size() - 1; i >= 0; --i) {
				info = (ChartEntry) entries.get(i);
				if (str.equals(info.name)) {
					index.setValue(i);
					return true;
				}
			}
		index.setValue(-1);
		return false;
	}

	/**
	 * Returns the matching entry's own list rather than a copy, or null when no entry has the
	 * viewer. Among equal matches, the earlier entry wins.
	 */
	public ArrayList<UUID> findGuids(int iInViewer, int iMIVRank) {
		Iterator<ChartEntry> iterator;
		ChartEntry entry;

		// Prefer an exact match, then fall back to any entry of the same viewer
		for (iterator = this.entries.iterator(); iterator.hasNext();) {
			entry = iterator.next();
			if (entry.inViewer == iInViewer && entry.moduleInViewer == iMIVRank) {
				return entry.guids;
			}
		}
		for (iterator = this.entries.iterator(); iterator.hasNext();) {
			entry = iterator.next();
			if (entry.inViewer == iInViewer) {
				return entry.guids;
			}
		}

		return null;
	}

	public boolean loadChart(StorageFile file, int iInViewer, int iMIVRank, ErrorCode error)
	{
	    parseChart(file,  true,  iInViewer,  iMIVRank,  error);
	    // The code is never reset here, so a code set before the call also makes this return
	    // false.
	    return error.getCode() == 0;
	}

	  public void parseChart(StorageFile file, boolean skipDuplicates, int iInViewer, int iMIVRank, ErrorCode error)
	  {
		int i;
	    int index;
	    FileInputStream stream = null;
	    ChartEntry entry;
	    Cursor2 cursor;
	    boolean bool;

	    try
	    {
	      stream = new FileInputStream(file.file);
	      FileChannel channel = stream.getChannel();
	      ByteBuffer buffer = GeoUtils.readBuffer(channel, (int) channel.size());
	      if (!GeoUtils.checkSignature("DKW2ChartColFile", buffer))
	      {
	        error.setCode(65568);
	        return;
	      }
	      // A newer file sets 65570 and an older one 65571; in either case no entries are read.
	      int versionOrder = new DbVersion(buffer.getInt()).compareTo(VERSION);
	      if (versionOrder > 0) {
	        error.setCode(65570);
	      } else if (versionOrder < 0) {
	        error.setCode(65571);
	      } else {
	        i = buffer.getInt();
	        cursor = new Cursor2();
	        index = 0;
	        while (index < i) {
	          String str = GeoUtils.readString(buffer);
	          int j = buffer.getInt();
	          // The lookup runs before the add below, so a name repeated within the same file also
	          // counts as a duplicate of its first copy.
	          bool = this.findIndex(str, cursor);
	          entry = new ChartEntry();
	          entry.name = str;
	          entry.inViewer = iInViewer;
	          entry.moduleInViewer = iMIVRank;
	          // The capacity hint is capped by the bytes left, so a corrupt huge count cannot size
	          // the list beyond them. A negative count yields an empty list.
	          entry.guids = new ArrayList<UUID>(Math.max(0, Math.min(j, buffer.remaining())));
	          for (int m = 0; m < j; m++)
	            entry.guids.add(GeoUtils.readUuid(buffer));
	          // A dropped duplicate is still read in full above, which leaves the buffer at the
	          // start of the next entry.
	          if ((!skipDuplicates) || (!bool)) {
	            this.entries.add(entry);
	          }
	          index += 1;
	        }
	      }
	    }
	    catch (FileNotFoundException err)
	    {
	      error.setCode(65536);
	    }
	    catch (IOException err)
	    {
	      error.setCode(65541);
	    }
	    finally
	    {
	      if (stream != null)
	      {
	        try
	        {
	          stream.close();
	        }
	        catch (IOException err)
	        {
	          // A close failure overwrites any code set earlier in the method.
	          error.setCode(65555);
	        }
	      }
	    }
	  }
}
