/*
 * Wraps a BplusTreeLong, a disk-backed tree that maps byte-array keys to long positions and lives
 * in the single file at the given path. open() must run before any lookup. init() either reads the
 * tree already in the file or formats a new one, and close() commits (unless read-only) and then
 * shuts the tree down. Every public operation sends its failures through handleException, which
 * ignores missing keys and logs bad key values. For tree errors, buffer-file errors and stack
 * overflows it deletes and re-creates the file and throws BplusTreeCleared. Key iteration calls
 * firstKey once and then nextKey repeatedly, and value lookups turn each key into its stored
 * position.
 */
package com.renrilin.bplusj;

import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.sourceforge.BplusJ.BplusJ.BplusTreeBadKeyValue;
import net.sourceforge.BplusJ.BplusJ.BplusTreeException;
import net.sourceforge.BplusJ.BplusJ.BplusTreeKeyMissing;
import net.sourceforge.BplusJ.BplusJ.BplusTreeLong;
import net.sourceforge.BplusJ.BplusJ.BufferFileException;

public final class BplusTreeIndexFile {
    private static final Logger log = LoggerFactory.getLogger( BplusTreeIndexFile.class );

    /**
     * Used only when init() formats a new tree; an existing file is opened through
     * setupFromExistingStream without it.
     */
    private static final int NODE_SIZE = 32;
    /**
     * Applied through setFootPrintLimit after every successful init, whether the tree was read or
     * newly formatted.
     */
    private static final int NUM_NODES_IN_FIFO_CACHE = 1000;  // in memory

    /**
     * Static, so setReadOnlyMode affects every instance in the JVM and cannot be undone. Files
     * opened afterwards use mode "r", and delete() and close() stop writing, but a file already
     * opened keeps its "rw" handle.
     */
    private static boolean isReadOnly = false;  // Global flag: read only or not

    public static void setReadOnlyMode() {
        log.info( "DataFile.setReadOnlyMode" );
        isReadOnly = true;
    }

    private static boolean isReadOnly() {
        return isReadOnly;
    }

    private String indexPath;
    private int keyLength;
    private boolean recover;
    
    /**
     * Re-entry guard for handleException. While it is true, a nested call only logs a warning, so
     * one failure never triggers a second reset. It is cleared in a finally block.
     */
    private boolean handlingException;
    
    /**
     * May be null, as the two-argument constructor passes; it is handed to BplusTreeLong
     * unchanged.
     */
    private final Comparator<ByteArray> comparator;

    /**
     * Null before init and after close() or delete(); getIndex() turns a null here into
     * DataFileClosedException.
     */
    private BplusTreeLong index;

    public BplusTreeIndexFile( String path, int keyLength ) {
        this( path, keyLength, null );
    }
    
    public BplusTreeIndexFile( String path, int keyLength, Comparator<ByteArray> comparator ) {
        this.indexPath = path;
        this.keyLength = keyLength;
        this.comparator = comparator;
    }

    public String getPath() {
        return indexPath;
    }

    /**
     * Any failure in init, including Errors, goes to handleException, so opening a damaged file
     * can delete it, build an empty tree and throw BplusTreeCleared.
     */
    public void open() throws IOException {
        try {
            init();
            if( recover ) {
                recover( true );
                recover = false;
            }
        } catch( Throwable e ) {
            handleException( "Exception opening", e );
        }
    }
    
    /**
     * Does nothing if already open. In "r" mode RandomAccessFile throws when the file is missing,
     * so a read-only open of a nonexistent index fails. In "rw" mode it creates the file, which is
     * why the check below relies on length rather than existence.
     */
    protected void init() throws Exception {
        if ( !isOpen() ) {
            if ( log.isTraceEnabled() ) {
                log.trace( "BplusTreeIndexFile: init() " + this );
            }
            File file = new File( indexPath );
            RandomAccessFile raf = new RandomAccessFile( file, isReadOnly ? "r" : "rw" );

            // A file no longer than the header prefix is treated as empty and formatted anew, for
            // example the zero-length file that writeEmpty leaves behind.
            if ( file.exists() && file.length() > BplusTreeLong.HEADERPREFIX.length ) {
                index = BplusTreeLong.setupFromExistingStream( raf, comparator );
            } else {
                index = BplusTreeLong.initializeInStream( raf, keyLength, NODE_SIZE, comparator );
            }
            index.setFootPrintLimit( NUM_NODES_IN_FIFO_CACHE );
        } else {
            if ( log.isTraceEnabled() ) {
                log.trace( "BplusTreeIndexFile already open. " + this );
            }
        }
    }

    public boolean isOpen() {
        return (index != null) ? index.isOpen() : false;
    }

    /**
     * index is nulled before commit and shutdown, so calls arriving meanwhile fail in getIndex and
     * a second close() does nothing. Commit and shutdown failures are only logged, and shutdown
     * still runs after a failed commit.
     */
    public void close() {
        BplusTreeLong indexRef = index;
        if ( indexRef != null ) {
            index = null;
            if ( indexRef.isOpen() ) {
                if ( log.isTraceEnabled() ) {
                    log.trace( "BplusTreeIndexFile: close() " + this );
                }
                if ( !isReadOnly() ) {
                    try {
                        indexRef.commit();
                    } catch ( StackOverflowError e ) {
                        log.warn( "StackOverflowError calling Commit() while closing! " + this + ", " + e );
                    } catch( Throwable e ) {
                        DebugException d = new DebugException( "Exception calling Commit() while closing " + this + ", " + e, e );
                        log.warn( d.getMessage(), d );
                    }
                }
                try {
                    indexRef.shutdown();
                } catch( Throwable e ) {
                    DebugException d = new DebugException( "Exception calling Shutdown() while closing " + this + ", " + e, e );
                    log.warn( d.getMessage(), d );
                }
            }
        }
    }

    /**
     * Checks only the reference, not isOpen(), so a tree that closed itself is still returned.
     */
    private BplusTreeLong getIndex() throws DataFileClosedException {
        if( index != null ) {
            return index;
        }
        throw new DataFileClosedException( "BplusTreeIndexFile is closed! " + this );
    }
    
    /**
     * Reads the file size directly, so it works while closed and gives 0 when the file is missing.
     */
    public long length() {
        return new File(indexPath).length();
    }
    
    public void clear() throws IOException {
        try {
            reset();
        } catch( Throwable e ) {
            handleException( "Exception clearing", e );
        }
    }

    /**
     * delete() closes first, so init() finds nothing open and builds a fresh tree. In read-only
     * mode delete() does nothing, and init() keeps the already open tree.
     */
    private void reset() throws Exception {
        delete();
        init();
    }    

    /**
     * Returns false without touching anything in read-only mode. Otherwise it closes (committing)
     * before deleting, and it counts an absent file as success. If deletion fails, the file is
     * truncated to zero bytes so that the next init formats a new tree.
     */
    public boolean delete() {
        if ( isReadOnly() ) {
            log.warn( "read-only mode: can't write to " + indexPath );
            return false;
        }

        boolean ok = false;
        File idx = new File(indexPath);
        close();
        try {
            ok = idx.exists() ? idx.delete() : true;
        } catch( Throwable e ) {
            log.warn( "Exception deleting files! " + this + ", " + e, e );
            ok = false;
        }
        
        if( !ok ) {
            log.warn( "Failed to delete files.  Writing empty content." );
            if( idx.exists() ) writeEmpty( indexPath );
       }

        return ok;
    }

    /**
     * Failures are logged and not rethrown; delete() still returns false.
     */
    private void writeEmpty( String path ) {
        try {
            FileUtility.writeBytes( path, new byte[0] );
        } catch( Throwable e ) {
            log.warn( "Exception writing empty content - path=" + path + ", " + e, e );
        }
    }

    /**
     * Commits right after the removal, so each call is its own commit.
     */
    public void removeKey( ByteArray key ) throws IOException {
        try {
        	getIndex().removeKey( key );
        	getIndex().commit();
        } catch( Throwable e ) {
            handleException( "Exception removing key", e );
        }
    }

    /**
     * Also returns null when handleException returns without throwing (missing key, bad key value,
     * or the file no longer exists); callers read null as the end of the keys.
     */
    public ByteArray firstKey() throws IOException {
        ByteArray first = null;
        try {
        	first = getIndex().firstKey();
        } catch( Throwable e ) {
            handleException( "Exception getting first", e );
        }
        return first;
    }

    public ByteArray nextKey( ByteArray afterThisKey ) throws IOException {
        ByteArray next = null;
        try {
            next = getIndex().nextKey(afterThisKey);
        } catch( Throwable e ) {
            handleException( "Exception getting next", e );
        }
        return next;
    }

    /**
     * Returns false both for an absent key and for a failure that handleException swallows.
     */
    public boolean containsKey( ByteArray key ) throws IOException {
        boolean found = false;
        try {
            found = getIndex().containsKey( key );
        } catch( Throwable e ) {
            handleException( "Exception in containsKey", e );
        }
        return found;
    }

    public void recover( boolean correctErrors ) throws IOException {
        try {
            getIndex().recover( correctErrors );
        } catch( Throwable e ) {
            handleException( "Exception recovering", e );
        }
    }


    /**
     * Each call creates a new iterator with its own cursor that starts before the first key.
     */
    public IOIterator<ByteArray> keyIterator() {
        return new KeyIterator();
    }
        
    public IOIterator<Long> valueIterator() {
        return new ValueIterator( new KeyIterator() );
    }
    
    /**
     * Each next() performs a second lookup through getPosition, which yields -1 if the key
     * disappeared in between.
     */
    public class ValueIterator implements IOIterator<Long> {
        private final KeyIterator keyIterator;
        public ValueIterator( KeyIterator keyIterator ) {
            this.keyIterator = keyIterator;
        }
        public boolean hasNext() throws IOException {
            return keyIterator.hasNext();
        }
        public Long next() throws IOException {
            ByteArray key = keyIterator.next();
            return getPosition( key );
        }
        public void remove() throws IOException {
            keyIterator.remove();
        }
    }
    
    /**
     * hasNext(), not next(), advances the cursor, so calls must alternate. With keys a and b,
     * hasNext, hasNext, next returns b and skips a. Repeated next() calls return the same key.
     * hasFirst stops the cursor from restarting at firstKey once key becomes null.
     */
    public class KeyIterator implements IOIterator<ByteArray> {
        private boolean hasFirst;
        private ByteArray key;
        public boolean hasNext() throws IOException {
            if( key == null && !hasFirst ) {
                key = firstKey();
                hasFirst = true;
            } else {
                key = nextKey( key );
            }
            return key != null;
        }
        public ByteArray next() throws IOException {
            if( key != null ) return key;
            throw new NoSuchElementException( "next(): No key " + this );
        }
        /**
         * Removes the current key through removeKey, which also commits.
         */
        public void remove() throws IOException {
            if( key != null ) {
                removeKey( key );
            } else {
                throw new IllegalStateException( "remove(): No key " + this );
            }
        }
    }
    
    /**
     * Walks every key on each call, so cost grows with the size of the tree.
     */
    public int getNumberOfKeys() throws IOException {
        int numKeys = 0;
        for( ByteArray key=firstKey(); key!=null; key=nextKey(key) ) {
            numKeys++;
        }
        return numKeys;
    }
    
    public Collection<ByteArray> getKeys() throws IOException {
        List<ByteArray> keys = new ArrayList<ByteArray>();
        for( ByteArray key=firstKey(); key!=null; key=nextKey(key) ) {
            keys.add( key );
        }
        return keys;
    }
    
    /**
     * Each entry is a boxed Long from getPosition, or -1 for a key that vanished during the walk.
     */
    public Collection<Object> getValues() throws IOException {
        List<Object> values = new ArrayList<Object>();
        for( ByteArray key=firstKey(); key!=null; key=nextKey(key) ) {
            Object value = getPosition(key);
            values.add( value );
        }
        return values;
    }
    
    /**
     * BplusTreeKeyMissing returns silently and BplusTreeBadKeyValue is logged and returned.
     * Buffer-file errors, other tree exceptions and stack overflows reset the file. Anything else
     * is rethrown as DataFileIOException, but only while the file exists.
     */
    protected void handleException( String msg, Throwable e ) throws IOException {
        if( !handlingException ) {
            try {
                handlingException = true;
                msg =  msg + " " + this +  ", " + e;
                boolean reset = false;
                if( e instanceof BplusTreeKeyMissing ) {
                    return;
                } else if( e instanceof BplusTreeBadKeyValue ) {
                    log.warn( msg, e );
                    return;
                } else if( e instanceof BufferFileException ) {
                    reset = true;
                } else if( e instanceof BplusTreeException ) {
                    reset = true;
                } else if( e instanceof StackOverflowError ) {
                    reset = true;
                }
                if( reset ) {
                    log.warn( "RESETTING BPlus file! " + msg );
                    try {
                        reset();
                    } catch( Exception e1 ) {
                        log.warn( "Exception resetting BPlus file! " + this + ", " + e1, e1 );
                    }
                    // Thrown even when the reset itself failed. The message is the path and the
                    // original failure is the cause.
                    throw new BplusTreeCleared( "" + getPath(), e );
                }
                // When the file is gone, the failure is swallowed and the caller returns its
                // default: null, false or -1.
                if( new File(indexPath).exists() ) {
                    throw new DataFileIOException( msg, e );
                }
            } finally {
                handlingException = false;
            }
        } else {
            log.warn( "Already handling exception in BPlusTree!" );
        }
    }
    
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( getClass().getSimpleName() ).append( "@" ).append( hashCode() ).append( "[ " );
        buffer.append( "path = " ).append( indexPath );
        buffer.append( ", keyLength = " ).append( keyLength );
        buffer.append( "]" );
        return buffer.toString();
    }

    /**
     * Does nothing when the source file is missing. delete() leaves this instance closed, so
     * open() must be called again after the copy. In read-only mode delete() refuses and the copy
     * is skipped. If delete() fails in write mode, the file has been truncated and the copy still
     * proceeds.
     */
    public void copyFromAnother( BplusTreeIndexFile another) throws IOException  {
        File otherIndex = new File( another.getPath() );
        if( otherIndex.exists() ) {
            if( !delete() && isReadOnly() ) {
                return;
            }
            File index = new File( getPath() );
            FileUtility.copyFile( otherIndex, index );
        }
    }

    /**
     * -1 marks a missing key. BplusTreeKeyMissing is caught here before the general handler, and
     * -1 is also returned when handleException swallows another failure.
     */
    public long getPosition( ByteArray key ) throws IOException {
    	long pos = -1;
    	try {
    		pos = getIndex().get(key);
    	} catch( BplusTreeKeyMissing missing ) {
    		// missing key: return -1
    	} catch( Throwable e ) {
    		handleException( "Exception getting", e );
    	}
    	return pos;
    }
    
    /**
     * Inserts or overwrites one key and commits it immediately.
     */
    public void set( ByteArray key, long position ) throws IOException {
    	try {
    		getIndex().set(key, position);
    		getIndex().commit();
    	} catch (Throwable e) {
    		handleException( "Exception setting", e );
    	}
    }

    
    /**
     * Adds each entry in the supplied map to the index and then commits it.
     * 
     * @param entries map from ByteArrays to longs that will be added to the index.
     * @throws IOException if inserting or committing fails.
     */
    public void set( Map<? extends ByteArray,Long> entries ) throws IOException {
    	// All entries share one commit. If an insert fails, the loop stops and handleException
    	// runs before commit is reached.
    	try {
    		for ( Map.Entry<? extends ByteArray,Long> entry : entries.entrySet() ) {
    			getIndex().set(entry.getKey(), entry.getValue());
    		}
    		getIndex().commit();
    	} catch (Throwable e) {
    		handleException( "Exception setting batch", e );
    	}
    }
}
