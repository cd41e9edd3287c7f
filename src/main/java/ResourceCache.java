/*
 * Keeps a static table of resource entries built from an index resource and decodes images on
 * demand. When a load fails, it evicts the least recently used images and retries. It also
 * recolours paletted PNGs in memory and maps numbered save slots onto groups of record stores.
 * loadData must run first: it sizes the entries array and sets indexIdentity, which getEntry uses
 * to choose direct indexing or binary search. Every image, holder and clear call goes through
 * getEntry. Palette swaps live in a shared list and take effect when an image is next decoded, so
 * changing them clears that entry.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ResourceCache {
	
	protected static long loadedBytes = 0;
	
	/**
	 * Standard CRC-32 lookup table used for PNG chunk checksums, filled once at class load and
	 * used by createPalettedImage after it edits a palette.
	 */
	public static int[] crcTable = new int[256];
	static {
        int c;
        for (int n =0;n < 256;n++){
            c = n;
            for (int k = 0;k < 8;k++) {
                if ((c & 1) != 0){
                   c=(0xedb88320 ^ (c >>> 1));
                } else {
                   c = c >>> 1;
                }
            }
            crcTable[n]=c;
        }
	}
	
	/**
	 * Null until loadData runs, and while null getEntry returns null for every id.
	 */
	protected static CacheEntry[] entries = null;
	
	/**
	 * Post-incremented on each loadImage call, so the smallest stamp marks the least recently
	 * requested image.
	 */
	protected static long accessClock = 0;
	
	/**
	 * When set, images loaded afterwards are pinned: evictOneImage never picks them, and
	 * clearEntry refuses them while this flag stays set.
	 */
	protected static boolean strictMode = false;
	
	/**
	 * Cleared by loadData as soon as any entry's id differs from its array index.
	 */
	protected static boolean indexIdentity = true;
	
	/**
	 * Holds PaletteSwap objects for any image; loadImage applies those whose imageId matches the
	 * image it is decoding.
	 */
	public static Vector paletteSwaps = new Vector();
	
	protected ResourceCache() {
		
	}
	
	protected static CacheEntry getEntry(int id) {
		CacheEntry entry = null;
		
		if (entries != null) {
			if (indexIdentity) {
				if (id >= 0 && id < entries.length) {
					entry = entries[id];
				}
			} else {
				// entries are sorted by id
				int b = 0;
				int e = entries.length;
				// Searches the half-open range [b, e): a hit sets both bounds to m and ends the
				// loop, and otherwise the half that cannot hold id is dropped. Afterwards b is
				// accepted only if its id matches. Example: with ids 2,5,9,12 and id 9, m=2 hits
				// on the first step.
				while (e > (b+1)) {
					int m = (b+e)/2;
					int cmp;
					if ((cmp = (entries[m].id-id)) == 0) {
						b = m;
						e = m;
					} else if (cmp > 0){
						e = m;
					} else {
						b = m+1;
					}
				}
				if (b < entries.length && entries[b].id == id) {
					entry = entries[b];
				}
			}
		}
	
		return entry;
	}
	
	/**
	 * Replaces the whole table with count fresh entries, discarding any loaded images and holders.
	 */
	protected static void allocateEntries(int count) {
		entries = new CacheEntry[count];
		for (int i = 0;i < count;i++) {
			entries[i] = new CacheEntry();
		}
	}
	
	protected static Image loadImage(int id) {
		Image image = null;
		CacheEntry entry = null;
		
		// An id missing from the table throws here, unlike the holder getters, which return null.
		if ((entry = getEntry(id)) != null) {
			entry.accessStamp = accessClock++;
			if (entry.image != null) {
				image = (Image)entry.image;
			} else {
				try {
					image = null;
					// Pinned before decoding so a later eviction pass skips this entry.
					if (strictMode) {
						entry.evictable = false;
					}
					// Only swaps for this id are passed on; with none, the resource is decoded
					// unchanged.
					if (paletteSwaps.size() > 0) {
						Vector relevantSwaps = new Vector();
						PaletteSwap swap;
						for (int i=0;i < paletteSwaps.size();i++) {
							if ((swap = (PaletteSwap)paletteSwaps.elementAt(i)).imageId == id) {
								relevantSwaps.addElement(swap);
							}
						}
						if (relevantSwaps.size() > 0) {
							PaletteSwap[] rsw = new PaletteSwap[relevantSwaps.size()];
							for (int i=0;i < relevantSwaps.size();i++) {
								rsw[i] = (PaletteSwap)relevantSwaps.elementAt(i);
							}
							image = createPalettedImage(rsw, "/"+id);
						} else {
							image = Image.createImage("/"+id);	
						}
					} else {
						image = Image.createImage("/"+id);
					}					
					entry.image = image;
					// Adds width times height, a pixel count, which evictOneImage and clearEntry
					// subtract when they drop the image.
					loadedBytes += image.getWidth()*image.getHeight();
				} catch (Throwable e) {
					return recoverImage(id);
				}	
			}
		} else {
			throw new RuntimeException("Unable to load sp image "+id);
		}
		
		return (Image)entry.image;
	}
	
	private static Image recoverImage(int id) {
		// Up to twelve more images are freed, the collector is run and the load is retried only if
		// at least one image was freed. The retry may return here, and each pass must free
		// something or it throws.
		if (evictOneImage() > 0) {
			for (int i = 0;i < 12;i++) {
				evictOneImage();
			}
			System.gc();
			return loadImage(id);
		} else {
			throw new RuntimeException("out of memory loading file "+id);
		}		
	}
	
	private static int evictOneImage() {
		int loci = -1;
		
		// Starting at the current clock, which is above every stamp handed out so far, lets any
		// loaded evictable entry qualify; ties keep the first index found.
		long lowest = accessClock;
		for (int i=0;i < entries.length;i++) {
			if (entries[i].evictable && (entries[i].image != null || entries[i].bytes != null)) {
				if (lowest > entries[i].accessStamp) {
					lowest = entries[i].accessStamp;
					loci = i;
				}	
			}
		}
		if (loci > -1) {
			if (entries[loci].image instanceof Image) {
				Image i2 = (Image)entries[loci].image;
				loadedBytes -= (i2.getWidth()*i2.getHeight());
			}
			if (strictMode&&!entries[loci].evictable) {
				return 0;
			} else {
				entries[loci].image = null;
				entries[loci].bytes = null;
				return 1;
			}
		}
		return 0;		
	}
	
	/**
	 * Returns the first FrameCycle among the entry's holders, or null when the id, the holders or
	 * such a holder is absent.
	 */
	protected static FrameCycle getImageTable(int id) {
		CacheEntry entry = null;
		if ((entry = getEntry(id)) == null) {
			return null;
		}
		if (entry.holders == null) {
			return null;
		}
		for (int i=0;i < entry.holders.length;i++) {
			if (entry.holders[i] instanceof FrameCycle) {
				return (FrameCycle)entry.holders[i];
			}
		}
		return null;
	}
	
	/**
	 * Same lookup as getImageTable, but for the first FrameTable holder.
	 */
	protected static FrameTable getRunsObject(int id) {
		CacheEntry entry = null;
		if ((entry = getEntry(id)) == null) {
			return null;
		}
		if (entry.holders == null) {
			return null;
		}
		for (int i=0;i < entry.holders.length;i++) {
			if (entry.holders[i] instanceof FrameTable) {
				return (FrameTable)entry.holders[i];
			}
		}
		return null;
	}
	
	/**
	 * Gives positional access to the holders in the order loadData read them; a slot at or past
	 * the end yields null.
	 */
	protected static Object getHolderSlot(int id, int slot) {
		CacheEntry entry = null;
		if ((entry = getEntry(id)) == null) {
			return null;
		}
		if (entry.holders == null) {
			return null;
		}
		
		if (slot >= entry.holders.length) {
			return null;
		}
		
		return entry.holders[slot];
	}
	
	/**
	 * Reads a header of four ints, where the second is the entry count and the fourth the byte
	 * length of the holder section. Then comes one four-int record per entry, of which only the
	 * leading id is kept. The holder section is a series of blocks, each giving an entry id and a
	 * holder count followed by typed values. endOffset drops by every byte consumed, and the loop
	 * stops once it reaches zero or less.
	 */
	protected static void loadData(String name) throws IOException {
		InputStream is = "".getClass().getResourceAsStream(name);
		DataInputStream stream = new DataInputStream(is);
		stream.readInt();
		int entCount = stream.readInt();
		stream.readInt();
		int endOffset = stream.readInt();
		// Reset because allocateEntries discards every previously loaded image.
		loadedBytes = 0;
		allocateEntries(entCount);
		for (int i = 0;i < entCount;i++) {
			entries[i].id = stream.readInt();
			stream.readInt();
			stream.readInt();
			stream.readInt();
			entries[i].bytes = null;
			entries[i].image = null;
			entries[i].cached = null;
			entries[i].holders = null;
			// One id that differs from its index switches getEntry to binary search, which relies
			// on the stored order.
			if (entries[i].id != i) {
				indexIdentity = false;
			}	
		}
		CacheEntry entry;
		while (endOffset > 0) {
			int entryOffset = stream.readInt();
			endOffset -= 4;
			int holderCount = stream.readInt();
			endOffset -= 4;
			// The block's leading int is looked up as an entry id, not used as a byte offset.
			entry = getEntry(entryOffset);
			entry.holders = new Object[holderCount];
			for (int hc = 0;hc < holderCount;hc++) {
				int holderType = stream.readInt();
				endOffset -= 4;
				// Tags: 0 is one Integer, 1 a zero-terminated string, 2 a length-prefixed int
				// array, and 3 and 4 that same layout wrapped in FrameTable and FrameCycle. Any
				// other tag reads nothing and leaves the slot null.
				switch (holderType) {
					case 0: {
								entry.holders[hc] = new Integer(stream.readInt());
								endOffset -= 4;
								break;
						 	   }
					case 1: {
								entry.holders[hc] = readString(stream);
								// Counts the string's characters plus its zero terminator, one
								// byte each, as readString reads them.
								endOffset -= ((String)entry.holders[hc]).length()+1;
								break;
					}
					case 2: {
								int arrayLen = stream.readInt();
								endOffset -= 4;
								entry.holders[hc] = new int[arrayLen];
								for (int j = 0;j < arrayLen;j++) {
									((int[])entry.holders[hc])[j] = stream.readInt();
									endOffset -= 4;
								}
								break;
					}
					case 3: {
								int sgLen = stream.readInt();
								endOffset -= 4;
								int[] sgData = new int[sgLen];
								for (int j = 0;j < sgLen;j++) {
									sgData[j] = stream.readInt();
									endOffset -= 4;
								}
								entry.holders[hc] = new FrameTable(sgData);
								break;
					}
					case 4: {
								int tableLen = stream.readInt();
								endOffset -= 4;
								int[] tableData = new int[tableLen];
								for (int j = 0;j < tableLen;j++) {
									tableData[j] = stream.readInt();
									endOffset -= 4;
								}
								entry.holders[hc] = new FrameCycle(tableData);
								break;
					}
				}
			}
		}
		stream.close();
	}
	
	/**
	 * Copies the resource in 256-byte reads; on a read error it returns what arrived before it,
	 * and returns null only if closing also fails.
	 */
	protected static byte[] readResourceBytes(String name) {
		byte[] data = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream is = "".getClass().getResourceAsStream(name);
		DataInputStream stream = new DataInputStream(is);
		byte[] buffer = new byte[256];
		try {
			int len = 0;
			while ((len = stream.read(buffer)) > 0) {
	            bos.write(buffer, 0, len);
			}
			stream.close();
			return bos.toByteArray();
		} catch (Exception ex) {
			try {
				stream.close();
				return bos.toByteArray();
			} catch (Exception e2) {
				return null;
			}
		}
	}
	
	/**
	 * Maps each byte directly to a char up to a zero byte; a read exception ends the string with
	 * what was read so far.
	 */
	protected static String readString(DataInputStream stream) {
		String b = "";
		try {
			int by = 0;
			while ((by = stream.read()) != 0) {
				b += (char)by;
			}
		} catch (Exception ex){
			
		}
		return b;
	}
	
	/**
	 * Drops the image, raw bytes and cached object and resets refCount. Returns true only when
	 * something was held, and false for unknown ids or for pinned entries in strict mode.
	 */
	public static boolean clearEntry(int id) {
		CacheEntry entry = null;
		if ((entry = getEntry(id)) == null) {
			return false;
		}
		boolean updated = (entry.bytes != null || entry.image != null ||
						   entry.cached != null);
		if (strictMode&&!entry.evictable) {
			return false;
		}
		if (entry.image instanceof Image) {
			loadedBytes -= ((Image)entry.image).getWidth()*((Image)entry.image).getHeight();
		}
		entry.bytes = null;
		entry.image = null;
		entry.cached = null;
		entry.refCount = 0;
		return updated;
	}
	
	/**
	 * Returns the number of bytes written, or -1 after putting the error text on MessageScreen.
	 */
	protected static int writeRecord(int idx, byte[] data) {
		try {
			writeRecordRange(idx, data, 0, data.length);
			return data.length;
		} catch (Exception ex) {
			MessageScreen.setText("error writing rms "+idx+", "+ex);
			return -1;
		}
	}
	
	/**
	 * Returns null whenever the store or record cannot be read.
	 */
	protected static byte[] readRecord(int idx) {
		byte[] data = null;
		try {
			data = readRecordBytes(idx);
			return data;
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * True when the first record store can be opened, so settings can be saved.
	 */
	protected static boolean isReady() {
		RecordStore store = openStore(0);
		if (store == null) {
			return false;
		}
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
		}
		return true;
	}
	
	protected static boolean recordExists(int idx) {
		// Each store holds 15 slots, and record ids start at 1: idx 32 maps to store rms2, record
		// 3.
		int dbId = idx/15;
		int recId = idx%15;
		recId++;
		RecordStore store = openStore(dbId);
		int res = -1;
		try {
			// getRecordSize throws for an absent record, which leaves res at -1.
			res = store.getRecordSize(recId);
			store.closeRecordStore();
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		if (res > -1) {
			return true;
		} else {
			return false;
		}
	}
		
	
	/**
	 * Uses the same slot-to-store mapping as recordExists.
	 */
	private static void writeRecordRange(int idx, byte[] data, int off, int len) throws Exception {
		int dbId = idx/15;
		int recId = idx%15;
		recId++;
		RecordStore store = openStore(dbId);
		try {
			// RMS setRecord works only on existing records, so any missing ids up to recId are
			// created first.
			if (recId >= store.getNextRecordID()) {
				ensureRecords(recId, store);
			}
			store.setRecord(recId, data, off, len);
			store.closeRecordStore();
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception ee) {
				
			}
			throw e;
		}
	}
	
	/**
	 * Appends one-byte placeholder records until fwd exists: with next id 1 and fwd 3, it adds
	 * records 1, 2 and 3.
	 */
	private static void ensureRecords(int fwd, RecordStore store) throws RecordStoreException {
		byte[] dummy = null;
		int ctr = store.getNextRecordID();
		while (fwd >= ctr++) {
			if (dummy == null) {
				dummy = new byte[1];
			}
			store.addRecord(dummy, 0, dummy.length);
		}
	}
	
	/**
	 * Opens the named store, creating it if needed, and returns null when that fails; isReady
	 * checks for null, while the other callers end in their catch blocks.
	 */
	private static RecordStore openStore(int id) {
		RecordStore store = null;
		String name = "rms"+id;
		try {
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception ex) {
			
		}
		return store;
	}
	
	/**
	 * Uses the same slot-to-store mapping as recordExists and rethrows after closing the store.
	 */
	private static byte[] readRecordBytes(int idx) throws Exception {
		byte[] data = null;
		int dbId = idx/15;
		int recId = idx%15;
		recId++;
		RecordStore store = openStore(dbId);
		try {
			data = store.getRecord(recId);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception ee) {
				
			}
			throw e;
		}
	}
	
	public static void removePaletteSwaps(int imageId) {
		// Decrementing i after a removal rechecks the element that shifted into slot i.
		for (int i =0;i < paletteSwaps.size();i++) {
			PaletteSwap swapItem;
			if ((swapItem = (PaletteSwap)paletteSwaps.elementAt(i)).imageId == imageId) {
				paletteSwaps.removeElementAt(i);
				i--;
				continue;
			}
		}
		// Clearing the entry makes the next loadImage decode it again without the removed swaps.
		clearEntry(imageId);
	}
	
	/**
	 * Replaces any swap of the same source colour for this image. A new swap that exactly reverses
	 * a stored one cancels it instead of being added: adding blue to red when red to blue is
	 * stored leaves no swap. Either way the entry is cleared so the next load recolours it.
	 */
	public static void addPaletteSwap(int imageId, int colorFrom, int colorTo) {
		for (int i =0;i < paletteSwaps.size();i++) {
			PaletteSwap swapItem;
			if ((swapItem = (PaletteSwap)paletteSwaps.elementAt(i)).colorFrom == colorFrom &&
				swapItem.imageId == imageId) {
				paletteSwaps.removeElementAt(i);
				i--;
			}
			if (swapItem.colorFrom == colorTo && swapItem.colorTo == colorFrom &&
				swapItem.imageId == imageId) {
				paletteSwaps.removeElementAt(i);
				clearEntry(imageId);
				return;
			}
		}
		PaletteSwap swapItem = new PaletteSwap(imageId, colorFrom, colorTo);
		paletteSwaps.addElement(swapItem);
		clearEntry(imageId);
	}
	
	public static int toUnsigned(byte b) {
		// Maps a signed byte to 0..255, for example -1 to 255.
		return b < 0 ? 256+b : b;
	}
	
	/**
	 * Walks the PNG chunks after the 8-byte signature, rewrites palette colours that equal a
	 * swap's colorFrom as 0xRRGGBB, fixes that chunk's CRC and decodes the edited bytes. Without a
	 * palette chunk, it loads the resource unchanged. Any exception falls back to an unchanged
	 * load, or to null.
	 */
	public static Image createPalettedImage(PaletteSwap[] swaps, String name) {
		try {
			byte[] pngData = readResourceBytes(name);
			int paletteDataLen = 0;
	        int s = 8;
	        int plte = -1;
	        while (true) {
	            // only the low 16 bits of the chunk length are read
	            s+=2;
	            int len=(toUnsigned(pngData[s++])<<8)+toUnsigned(pngData[s++]);
	            if ((pngData[s] == 0x50)&&(pngData[s+1] == 0x4C)&&(pngData[s+2] == 0x54)&&(pngData[s+3] == 0x45)) {
	                paletteDataLen = len;
	                // Each palette entry is three bytes. Every swap is compared with the entry's
	                // original value, so when several match, the last one in the array wins.
	                for (int p = plte = s+4;p < plte+paletteDataLen;p+=3) {
	                    int val = ((toUnsigned(pngData[p])<<16) +
								(toUnsigned(pngData[p+1]) << 8) +
								toUnsigned(pngData[p+2]));
						for (int i=0;i < swaps.length;i++) {
							if (val == swaps[i].colorFrom) {
								pngData[p] = (byte)(swaps[i].colorTo>>16);
								pngData[p+1] = (byte)((swaps[i].colorTo>>8)&0xff);
								pngData[p+2] = (byte)(swaps[i].colorTo&0xff);
							}
						}
	                }
	            } else if ((pngData[s] == 0x49)&&(pngData[s+1] == 0x45)&&(pngData[s+2] == 0x4E)&&(pngData[s+3] == 0x44)) {
					// Reaching this chunk type ends the walk; with no palette found earlier,
					// nothing was changed.
					if (plte < 0) {
						return Image.createImage(name);
					}
					// recompute the PLTE chunk CRC over its type and data
					paletteDataLen+=4;
					plte-=4;
			        int crcState = 0xFFFFFFFF;
			        for (int i=0;i < paletteDataLen;i++) {
			            crcState = (crcTable[(crcState ^ pngData[plte++]) & 0xff] ^ (crcState >>> 8));
			        }
			        crcState = ~crcState;
			        pngData[plte++] = (byte)(crcState >>> 24);
			        pngData[plte++] = (byte)(crcState >>> 16);
			        pngData[plte++] = (byte)(crcState >>> 8);
			        pngData[plte] = (byte)crcState;
					Image retval = Image.createImage(pngData, 0, pngData.length);
			        return retval;
	            }
	            // Skips the 4-byte type, the data and the 4-byte CRC to land on the next chunk's
	            // length field.
	            s+=len+8;
	        }
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				return Image.createImage(name);
			} catch (Exception ee) {
				return null;
			}
		}
	}
}
