/*
 * Reads one track chunk's bytes into data and decodes them into a flat list of MidiEvent objects,
 * one per status, meta type or data byte, each stamped with the absolute tick of its event. Tempo
 * meta events are also kept as TempoChange entries, with the latest tempo in length. status
 * carries running status between readEvent calls and is reset to the constructor's value when
 * decoding ends.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

final class MidiTrack {
    int status;
    Vector events;
    Vector tempoChanges;
    private final MidiFile owner;
    byte[] data;
    long length;
    
    public MidiTrack(MidiFile owner,int newLength, int newStatus, DataInputStream input, int format, boolean smpteTiming) throws IOException {
        this.owner = owner;
        events = new Vector();
        tempoChanges = new Vector();
        data = new byte[newLength];
        input.readFully(data);
        status = newStatus;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        while ((in.available() > 0) && (readEvent(this, in) >= 0)) ;
        status = newStatus;
        in.close();
    }
    /**
     * Gathers one event's values in a local list first, so its tick and any tempo can be set
     * before the list joins events.
     */
    private long readEvent(MidiTrack track, DataInputStream input) throws IOException {
        long nbytes        = 0;
        long deltaTime = 0;
        Vector v = new Vector();
        boolean isTc = false;
        try {
            deltaTime = owner.readVariableLength(input);
        } catch (EOFException End_of_track_byte) {
            return -1;
        }
        int c;
        switch (c = input.readUnsignedByte()) {
            case 0xF0 :
            case 0xF7 : {
                // Sysex clears running status; the F0 or F7 marker is kept but its length is not,
                // so the data bytes follow the marker in events.
                track.status = 0;
                v.addElement(new MidiEvent(owner,c));
                nbytes = owner.readVariableLength(input);
                break;
            }
            case 255 : {
                v.addElement(new MidiEvent(owner,255));
                int code = input.readUnsignedByte();
                v.addElement(new MidiEvent(owner,code));
                // Type 81 marks a tempo event; the length is not stored, so the tempo bytes sit at
                // list positions 2 to 4.
                if ((owner.format != 1) && (code== 81)) { //tempo change
                    isTc = true;
                }
                nbytes = owner.readVariableLength(input);
                break;
            }
            default : { 
                //status is reused by readEvent if the following bytes are for the same command
                if ((c & 0x80) != 0x00) { 
                    if (c > 0xF0) {
                        throw new RuntimeException("NotesLoaderMidi status byte");
                    }
                    // A new status byte becomes the running status; program change (0xC0) and
                    // channel pressure (0xD0) take one data byte, the other channel messages two.
                    track.status = c;
                    v.addElement(new MidiEvent(owner,c));
                    c &= 0xF0;
                    if ((c != 0xC0) && (c != 0xD0)) 
                        nbytes = 2;
                    else 
                        nbytes    = 1;
                } else if ((track.status & 0x80)                     != 0x00) {
                    // A data byte under running status: the stored status is added first so every
                    // channel event carries one, and since c is already the first data byte, one
                    // fewer byte is read.
                    v.addElement(new MidiEvent(owner,track.status));
                    v.addElement(new MidiEvent(owner,c));
                    switch (track.status & 0xF0) {
                        case 0xC0 : 
                        case 0xD0 :
                            nbytes = 0;
                            break;
                        default :
                            nbytes = 1;
                    }
                } else 
                    throw new RuntimeException("NotesLoaderMidi default dush");
            }
        }
        for (long l = 0; l < nbytes; l++) {
            int     data          = input.readUnsignedByte();
            v.addElement(new MidiEvent(owner,data));
        }
        if (!owner.smpteTiming && isTc) {
            // Tempo bytes 0x07 0xA1 0x20 give 500000; the start tick is computed as for the event
            // ticks below.
            long tempo =
                    (((MidiEvent)v.elementAt(2)).data << 16) + (((MidiEvent)v.elementAt(3)).data << 8) +
                    (((MidiEvent)v.elementAt(4)).data);
            int bpm = 0;
            long startTime = deltaTime;
            if (events.size()>0)
                startTime = deltaTime + ((MidiEvent) events.elementAt(events.size()-1)).tick;
            TempoChange tc = new TempoChange(owner);
            tc.tempo = tempo;
            tc.startTick = startTime;
            tc.deltaTime = 0;
            tempoChanges.addElement(tc);
            track.length = tempo;
        }
        long startTime = deltaTime;
        // An event's tick is its delta added to the tick of the last event before it; the first
        // event's tick is its delta.
        if (events.size()>0)
            startTime = deltaTime   + ((MidiEvent) events.elementAt(events.size()-1)).tick;
        // Deltas 0, 96 and 48 give ticks 0, 96 and 144.
        for (int i = 0;i<v.size();i++) {
            MidiEvent me =((MidiEvent) v.elementAt(i));
            me.tick = startTime;
            events.addElement(me);
        }
        return deltaTime;
    }
}
