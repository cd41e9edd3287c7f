public final class Beat implements Drawable {

    int beatValue;
    int id;
    int hitIndex;

    boolean flagA;
    boolean flagB;

    int pendingIndex;
    int counter;

    boolean flagC;

    int[] slots;
    int[] slotsAlt;
    int level;

    public Beat(int beatValue, int id) {
        this.slots = new int[2];
        this.slotsAlt = new int[2];
        this.beatValue = beatValue;
        this.id = id;
        // Index fields and both slot pairs use -1 to mean empty.
        this.hitIndex = -1;
        this.pendingIndex = -1;
        this.counter = 0;
        this.flagA = false;
        this.flagB = false;
        this.flagC = false;
        this.slots[0] = -1;
        this.slots[1] = -1;
        this.slotsAlt[0] = -1;
        this.slotsAlt[1] = -1;
        this.level = 0;
    }

    public Beat() {
        this.slots = new int[2];
        this.slotsAlt = new int[2];
        this.hitIndex = -1;
        this.pendingIndex = -1;
        this.counter = 0;
        this.flagA = false;
        this.flagB = false;
        this.flagC = false;
        this.slots[0] = -1;
        this.slots[1] = -1;
        this.slotsAlt[0] = -1;
        this.slotsAlt[1] = -1;
        this.level = 0;
    }

    public final void clearHit() {
        this.hitIndex = -1;
    }

    public final String toString() {
        // The id is printed in decimal despite the 0x prefix.
        return "beat " + this.beatValue + ", id 0x" + this.id;
    }
}
