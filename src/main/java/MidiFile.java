/*
 * Parses a format 0 MIDI file into a single MidiTrack and builds on it. scaleTempo and
 * remapPrograms each reparse and then rebuild the file from the track's raw bytes, one scaling
 * tempo values and the other swapping instrument programs at random. recordNoteTimes turns the
 * note-on events of one channel into a list of times kept per channel in noteTracks.
 * recordNoteTimes does nothing until parse has set track, and each parse replaces track and the
 * header fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class MidiFile implements Drawable {
    short        format;
    short        trackCount;
    /**
     * Raw division field of the header; when smpteTiming is set it holds a negative SMPTE value
     * rather than a tick count.
     */
    int          ticksPerQuarter;
    boolean      smpteTiming;
    MidiTrack    track;
    /**
     * One NoteTrack per channel passed to recordNoteTimes.
     */
    Vector       noteTracks  = new Vector();
    
    private static short asShort(short s) {return s;}
    private static int   asInt(int i)     {return i;}
    
    public MidiFile() {
        track = null;
    }
    
    /**
     * When data is null the bytes are loaded by midi id, from storage index midi+2 or
     * from resource midi. Returns the length of the last track chunk, or 6 if the loop reads no
     * track.
     */
    final long parse(int midi, byte[] data) throws IOException {
        byte[] mydata = null;
        if (data == null)
            if(MainCanvas.flagB!=0)
            	mydata=ResourceCache.readRecord(midi+2);
            else
            	mydata=Device.loadResource(midi);
        else
            mydata = data;
        DataInputStream in     = new DataInputStream(new ByteArrayInputStream(mydata));
        byte[]          header = new byte[4];
        in.readFully(header);
        int chunkLength = asInt(in.readInt()); 
        // Only a header chunk of length 6 is accepted; the format check allows 0 to 2, but the
        // next check rejects anything but 0, and format 0 must declare exactly one track.
        if ("MThd".equals(new String(header))&&chunkLength==6) {
            short thisFormat = asShort(in.readShort());
            if ((thisFormat < 0) || (thisFormat > 2))
                throw new RuntimeException("MidiFileIn: the file (" + midi + ") format is invalid!");
            else
                format = thisFormat;
            if (format != 0)
                throw new RuntimeException("joe is lazy and only supports midi format 0!  diaf");
            short thisTrackCount = asShort(in.readShort());
            if ((format == 0) && (thisTrackCount != 1))
                throw new RuntimeException(
                        "MidiFileIn: invalid number of tracks (>1) for a file format = 0!");
            trackCount = thisTrackCount;
            // The division is read as a signed short, so a set top bit gives a negative value and
            // sets smpteTiming; 0x01E0 gives 480 ticks per quarter.
            int timing      = asShort(in.readShort());
            ticksPerQuarter = timing;
            smpteTiming = false;
            if ((timing & 0x8000) != 0)
                smpteTiming = true;
            for (int t = 0; t < trackCount; t++) {
                in.readFully(header);
                if (!"MTrk".equals(new String(header)))
                    throw new RuntimeException("invalid track header " + header);
                chunkLength = asInt(in.readInt()); 
                // MidiTrack reads exactly chunkLength bytes from in for the track.
                track = new MidiTrack(this,chunkLength, 0, in, format, smpteTiming);
            }
        } else
            throw new RuntimeException("MidiFileIn: file (" + midi +
                                       ") does not appear to be a MIDI file! "+new String(header));
        in.close();
        return chunkLength;
    }
    
    /**
     * Returns a new file with every tempo raised or lowered by percent, or null if parsing or
     * writing fails.
     */
    final byte[] scaleTempo(int midi, boolean decrease, int percent) {
        try {
            parse(midi, null);
            MidiTrack    t      = this.track;
            // write the header of a single-track format 0 file
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream output    = new DataOutputStream(baos);
            output.writeInt(0x4d546864);
            output.writeInt(6);
            output.writeShort(0);
            output.writeShort(1);
            output.writeShort(ticksPerQuarter);
            output.writeInt(0x4D54726B);
            // The track is buffered separately so its byte count can be written before it.
            ByteArrayOutputStream trackBaos = new ByteArrayOutputStream();
            DataOutputStream      tout      = new DataOutputStream(trackBaos);
            int            index     = 0;
            byte[]         all       = t.data;
            // Bytes are copied one by one, and only a 0xFF followed by 81 is rewritten.
            while (index < all.length) {
                // 0xFF opens a meta event; type 81 (0x51) is a tempo.
                if (all[index] == (byte)0xFF) {
                    tout.writeByte(all[index]);
                    index++;
                    if (all[index] == 81) {
                        // tempo meta event
                        tout.writeByte(all[index]);
                        index++;
                        // The length byte after the type is copied unchanged before the three
                        // tempo bytes.
                        tout.writeByte(all[index]);
                        index++;
                        int tempo[]   = new int[3];
                        tempo[0] = all[index++] & 0xFF;
                        tempo[1] = all[index++] & 0xFF;
                        tempo[2] = all[index++] & 0xFF;
                        // The three bytes form a big-endian tempo; 500000 lowered by 10 percent
                        // loses 50000 and becomes 450000. Integer division rounds the change down,
                        // and only the low 24 bits of the result are written back.
                        long buf =
                            (tempo[0] << 16) + (tempo[1] << 8) + (tempo[2]);
                        long pct  = (buf * percent) / 100;
                        if (decrease)
                            buf -= pct;
                        else
                            buf += pct;
                        tout.writeByte((int)(buf >> 16) & 0xff);
                        tout.writeByte((int)(buf >> 8) & 0xff);
                        tout.writeByte((int)buf & 0xff);
                        // index already stands past the last tempo byte, so the index++ at the end
                        // of the loop is skipped.
                        continue;
                    } else
                        tout.writeByte(all[index]);
                } else {
                    tout.writeByte(all[index]);
                }
                index++;
            }
            tout.flush();
            byte[] tall = trackBaos.toByteArray();
            output.writeInt(tall.length);
            output.write(tall, 0, tall.length);
            output.flush();
            byte[] rall = baos.toByteArray();
            tout.close();
            trackBaos.close();
            baos.close();
            output.close();
            return rall;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }
    /**
     * Reads a MIDI variable-length number: seven bits per byte, high bit set on all but the last.
     * The bytes 0x81 0x48 give 128 + 72 = 200; a first byte under 0x80 is returned as is.
     */
    static long readVariableLength(DataInputStream stream) throws IOException {
        long value;
        if (((value = stream.readUnsignedByte()) & 0x80) != 0x00) {
            value &= 0x7F;
            int c;
            do {
                value = (value << 7) + ((c = stream.readUnsignedByte()) & 0x7F);
            } while ((c & 0x80) != 0x00);
        }
        return value;
    }
    
    /**
     * Collects the times of note-on events (status 0x90 plus chan) in track event order into that
     * channel's NoteTrack, clearing an existing one (the last match if several share the channel)
     * or appending a new one.
     */
    final void recordNoteTimes(int chan) {
        if (this.track==null) return;
        int foundTrack = -1;
        for (int t = 0;t<this.noteTracks.size();t++) {
            NoteTrack nt = (NoteTrack) this.noteTracks.elementAt(t);
            if (nt.channel == chan) foundTrack = t;
        }
        if ((foundTrack != -1) && (((NoteTrack)this.noteTracks.elementAt(foundTrack)).times.size() > 0))
            ((NoteTrack) this.noteTracks.elementAt(foundTrack)).times.removeAllElements();
        if (foundTrack == -1) {
            NoteTrack nt = new NoteTrack();
            nt.channel = chan;
            this.noteTracks.addElement(nt);
            foundTrack = this.noteTracks.size()-1;
        }
        int note    = 0x90 + chan;
        for (int e = 0;e<this.track.events.size();e++)
            if (((MidiEvent)this.track.events.elementAt(e)).data == note) {
                MidiEvent me = (MidiEvent) this.track.events.elementAt(e);
                long       realTime;
                // The last tempo change picks the formula, so the track must hold at least one
                // tempo change.
                TempoChange tc = 
                    (TempoChange) this.track.tempoChanges.
                    elementAt(track.tempoChanges.size()-1);
                if (tc.deltaTime != 0) {
                    int passed = 0;
                    long fudge = 0;
                    int i = 0;
                    // Walks the tempo changes in order, counting those that start before the note
                    // and summing their deltaTime into fudge; on stopping, passed steps back to
                    // the index of the last such change and fudge drops that change's share, both
                    // floored at 0.
                    while (i<track.tempoChanges.size()) {
                        boolean brk = false;
                        TempoChange testTc = (TempoChange) track.tempoChanges.
                            elementAt(i);
                        if (me.tick>testTc.startTick) {
                            passed++;
                            fudge += testTc.deltaTime;
                            if (i==(track.tempoChanges.size()-1)) brk = true;
                        } else brk = true;
                        if (brk) {
                            // step back to the last tempo change before the note
                            passed--;
                            if (fudge!=0) {
                                fudge-=((TempoChange) track.tempoChanges.
                                    elementAt(passed)).deltaTime;
                            }
                            if (passed<0) passed=0;
                            if (fudge<0) fudge=0;
                            break;
                        }
                        else i++;
                    }
                    TempoChange best = (TempoChange) track.tempoChanges.
                        elementAt(passed);
                        // Ticks since that change are split into whole quarters and a remainder,
                        // each multiplied by the change's tempo and divided by 1000, and the sum
                        // plus fudge is then scaled by 150/1000.
                        realTime = (
                        fudge + 
                        ((me.tick-best.startTick)/this.ticksPerQuarter * best.tempo / (long)1000) +
                        ((me.tick-best.startTick)%this.ticksPerQuarter * best.tempo / this.ticksPerQuarter / (long)1000)
                        )*(long)150/(long)1000;
                } else // this is without tempo changes
                    realTime = 
                    ((me. tick/this.ticksPerQuarter) *
                    this.track.length/1000)*(long)150/(long)1000 +
                    (me.tick % this.ticksPerQuarter) * this.track.length /
                    (long)this.ticksPerQuarter/(long)1000*(long)150/(long)1000;
                ((NoteTrack) this.noteTracks.elementAt(foundTrack)).times.addElement(new Long(realTime));
            }
    }
    
    /**
     * Returns a copy of the file in which each program change gets a different program from the
     * same group of eight, or null on any failure. It walks whole events: delta time, then either
     * a meta or sysex event copied with its length and data, or a channel event that may use
     * running status.
     */
    final byte[] remapPrograms(int id,byte[] data) {        
        try {
            parse(id, data);
            MidiTrack    t      = this.track;
            // write the header of a single-track format 0 file
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream output    = new DataOutputStream(baos);
            output.writeInt(0x4d546864);
            output.writeInt(6);
            output.writeShort(0);
            output.writeShort(1);
            output.writeShort(ticksPerQuarter);
            output.writeInt(0x4D54726B);
            ByteArrayOutputStream trackBaos = new ByteArrayOutputStream();
            DataOutputStream      tout      = new DataOutputStream(trackBaos);
            int            index     = 0;
            int            status    = 0;
            byte[]         all       = t.data;
            while (index < all.length) {
                // Each event starts with its delta time, whose bytes all have the high bit set but
                // the last.
                while (all[index] < 0)
                    tout.writeByte(all[index++]);
                tout.writeByte(all[index++]);
                // 0xFF opens a meta event, followed by its type; 0xF0 and 0xF7 open a sysex event.
                if ((all[index] & 0xF0) == 0xF0) {
                    if (all[index] == (byte)0xFF)
                        tout.writeByte(all[index++]);
                    tout.writeByte(all[index]);
                    index++;
                    // Either is copied through with its length v, a variable-length number, then v
                    // data bytes.
                    int v = 0;
                    while (all[index] < 0) {
                        v = (v << 7) + (all[index] & 0x7F);
                        tout.writeByte(all[index++]);
                    }
                    // The last length byte has its high bit clear, so it is added without masking;
                    // a single 0x03 gives 3 data bytes.
                    v = (v << 7) + all[index];
                    tout.writeByte(all[index]);
                    for (int i = 0;i<v;i++) {
                        index++;
                        tout.writeByte(all[index]);
                    }
                    // Moves past the last data byte, or past the length byte when v is 0.
                    index++;
                    continue;
                }
                byte b = all[index];
                // A status byte is copied and kept; an event without one runs on that status.
                if (b < 0) {
                    status = b;
                    tout.writeByte(b);
                    index++;
                }
                // 0xC0 to 0xCF are program changes, whose one data byte is swapped; 0xD0 to 0xDF
                // also take one data byte, the other channel messages two.
                int t4     = status & 0xF0;
                if (t4 == 0xC0) {
                    // Program 10 lies in 8 to 15, so it becomes another number in that group.
                    int newVal = pickDifferentInRange(all[index]);
                    tout.writeByte(newVal);
                } else {
                    tout.writeByte(all[index]);
                    if (t4 != 0xD0)
                        tout.writeByte(all[++index]);
                }
                index++;
            }
            tout.flush();
            byte[] tall = trackBaos.toByteArray();
            output.writeInt(tall.length);
            output.write(tall, 0, tall.length);
            output.flush();
            byte[] rall = baos.toByteArray();
            tout.close();
            trackBaos.close();
            baos.close();
            output.close();
            return rall;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }
    
    /**
     * Finds the group of eight consecutive program numbers that holds x and draws from
     * Device.randomInRange over the group's bounds until the result differs from x; x outside 0 to
     * 127 gives 0.
     */
    private static int pickDifferentInRange(int x) {
        int[][] range = new int[][] {
                {0,7},
                {8,15},
                {16,23},
                {24,31},
            
                {32,39},
                {40,47},
                {48,55},
                {56,63},

                {64,71},
                {72,79},
                {80,87},
                {88,95},

                {96,103},
                {104,111},
                {112,119},
                {120,127}
        };
        for (int i = 0;i<16;i++)
            if((x>=range[i][0])&&(x<=range[i][1])) {
                while (true) {
                    int y = Device.randomInRange(range[i][0],range[i][1]);
                    if (x!=y)
                        return y;
                }
            }
        return 0;
    }
}
