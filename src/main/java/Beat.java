/**
 * Holds one beat's data: its value and id, hit and pending indices, hold flags and lane count, a
 * double flag, two pairs of slots and a level. Both constructors mark the indices and all four
 * slots unset with -1 and zero the rest, and reset returns hitIndex, slots and level to those
 * starting values.
 */
public final class Beat implements Drawable {

    int beatValue;
    int id;
    int hitIndex;

    boolean holdStart;
    boolean holdEnd;

    int pendingIndex;
    int holdLanes;

    boolean isDouble;

    int[] slots;
    int[] slotsAlt;
    int level;

    public Beat(int beatValue, int id) {
        this.slots = new int[2];
        this.slotsAlt = new int[2];
        this.beatValue = beatValue;
        this.id = id;
        this.hitIndex = -1;
        this.pendingIndex = -1;
        this.holdLanes = 0;
        this.holdStart = false;
        this.holdEnd = false;
        this.isDouble = false;
        this.slots[0] = -1;
        this.slots[1] = -1;
        this.slotsAlt[0] = -1;
        this.slotsAlt[1] = -1;
        this.level = 0;
    }

    /**
     * Leaves beatValue and id at zero; every other field starts as in the two-argument
     * constructor.
     */
    public Beat() {
        this.slots = new int[2];
        this.slotsAlt = new int[2];
        this.hitIndex = -1;
        this.pendingIndex = -1;
        this.holdLanes = 0;
        this.holdStart = false;
        this.holdEnd = false;
        this.isDouble = false;
        this.slots[0] = -1;
        this.slots[1] = -1;
        this.slotsAlt[0] = -1;
        this.slotsAlt[1] = -1;
        this.level = 0;
    }

    // Clears one play's state (hit, pressed keys, action marks) and keeps the chart links.
    public final void reset() {
        // pendingIndex, holdLanes, the hold and double flags and slotsAlt keep their values across
        // a reset.
        this.hitIndex = -1;
        this.slots[0] = -1;
        this.slots[1] = -1;
        this.level = 0;
    }

    public final String toString() {
        return "beat " + this.beatValue + ", id 0x" + this.id;
    }
}
