/*
 * Holds deferred metadata items as a stack, newest at the head, with mutating methods under the
 * instance lock. Adding an item first pops what cannot stay beneath it: a file on top, or a
 * directory that FileUtility.isParent does not report as a parent of the new item's output path,
 * repeating until something else or an empty stack is reached. Popped items go back to the caller
 * in pop order. getLast pops the top only on an output-file match, and getAllAndClear drains the
 * rest newest first.
 */
package com.renrilin.backup.handler;

import com.renrilin.io.FileUtility;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DeferredRestoreMetadataStack {

	private final LinkedList<MetadataItem> items = new LinkedList<MetadataItem>();

	public DeferredRestoreMetadataStack() {
	}

	public synchronized List<MetadataItem> add(MetadataItem item) {
		// Checked only when assertions are enabled.
		assert(item.isDeferred());

		List<MetadataItem> previous = getPreviousItems(item);

		items.addFirst(item);

		return previous;
	}

	private List<MetadataItem> getPreviousItems(MetadataItem item) {
		boolean applyLast = false;
		List<MetadataItem> previous = null;
		do {
			applyLast = false;
			// Example: stack [/a/b/f (file), /a/b, /a]; adding /a/c pops f, then /a/b if it is not
			// reported as parent, and stops at /a, returning [f, /a/b]. An item that is neither
			// file nor directory also stops the loop.
			MetadataItem prev = items.size() > 0 ? items.getFirst() : null;
			if(prev != null) {
				if(FileStat.isFile(prev.getFileType())) {
					applyLast = true;
				}else if(FileStat.isDirectory(prev.getFileType())) {
					boolean parent = FileUtility.isParent(prev.getOutputFile().getPath(), item.getOutputFile().getPath());
					if(!parent) {
						applyLast = true;
					}
				}
				if(applyLast) {
					if(previous == null) {
						previous = new ArrayList<MetadataItem>();
					}
					previous.add(items.removeFirst());
				}
			}
		}while(applyLast);
		// Null, not an empty list, when nothing was popped.
		return previous;
	}

	public synchronized MetadataItem getLast(ResourceFile lastOutputFile) {
		int size = items.size();
		if(size > 0) {
			MetadataItem last = items.size() > 0 ? items.getFirst() : null;
			// Only the top item is compared; a match deeper in the stack is not found.
			if(last != null && lastOutputFile.getActualFile().equals(last.getOutputFile())) {
				return items.removeFirst();
			}
		}
		return null;
	}

	public synchronized List<MetadataItem> getAllAndClear() {
		try {
			// The copy is taken before the finally clears the list, so the caller gets all items,
			// newest first.
			return new ArrayList<MetadataItem>(items);
		}finally {
			items.clear();
		}
	}

	public synchronized void clear() {
		items.clear();
	}

	public int size() {
		return items.size();
	}

}
