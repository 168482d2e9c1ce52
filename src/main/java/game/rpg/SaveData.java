/*
 * Keeps game settings and player progress in one record of a device record store, as a flat byte
 * buffer with booleans as one byte and ints as four little-endian bytes. load and save walk the
 * fields in the same order through a shared position index, so any new field must go into both at
 * the same place. When no readable record exists, defaults from reset are written at once and kept
 * in memory. save rebuilds the store from scratch each time.
 */
package game.rpg;

import javax.microedition.rms.RecordStore;

public class SaveData
{
    private RecordStore store;
    /**
     * Scratch area of 4096 bytes for writing, replaced by the stored record's bytes on each
     * successful open. The whole array is stored, not just the bytes written.
     */
    private byte[] data;
    private int position;

    private static final String STORE_NAME = "MET_NURT_RMS";
    private static final byte RECORD_ID = 1;
    private static final int BUFFER_SIZE = 4096;

    GameCanvas game;
    boolean musicOn = true;
    boolean sfxOn = false;
    String playerName = "霍元甲";
    int hp = 97;
    int maxHp = 200;
    int selectedIndex = 0;
    int attack;
    int defense;

    int mode;
    int level;
    int exp;
    int gold;
    int scene;
    int chapter;
    int savedRow;

    boolean[] available = new boolean[6];
    boolean[] hired = new boolean[6];
    boolean hasSave;

    
    public SaveData(GameCanvas game)
    {
        this.game = game;
        data = new byte[BUFFER_SIZE];
        try
        {
            // Any exception during the first load, such as a record too short for every field,
            // deletes the store so the next load falls back to defaults. Fields read before the
            // failure keep their values.
            load(); //first load
        }
        catch (Exception e)
        {
            deleteStore();
        }
    }
    
    private void deleteStore()
    {
        try
        {
            RecordStore.deleteRecordStore(STORE_NAME);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        System.out.println("RMS deleted successfully!");
        
    }
    
    private boolean readBoolean()
    {
        return (readByte()==1);
    }
    
    private byte readByte()
    {
        return data[position++];
    }
    
    private char readChar()
    {
        // Two bytes, low byte first, each masked to 8 bits so a negative byte does not
        // sign-extend.
        return (char)(((char)readByte()) & 0xff | (((char)readByte()) << 8) & 0xff00);
    }
    
    public void load()
    {
        // On failure openStore has already reset and saved the defaults, so returning leaves those
        // in the fields.
        if (!openStore())
            return;
        musicOn = readBoolean();
        sfxOn = readBoolean();
        hasSave = readBoolean();
        mode = readInt();
        level = readInt();
        selectedIndex = readInt();
        hp = readInt();
        maxHp = readInt();
        defense = readInt();
        attack = readInt();
        exp = readInt();
        gold = readInt();
        scene = readInt();
        chapter = readInt();
        savedRow = readInt();

        for (int i = 0 ; i < available.length ; ++i) {
          available[i] = readBoolean();
        }

        for (int i = 0 ; i < hired.length ; ++i) {
          hired[i] = readBoolean();
        }
    }
    
    private int readInt()
    {
        // Low byte first, and each byte is masked after shifting, so stored bytes 0xFF, 0, 0, 0
        // read back as 255 rather than -1.
        return ((readByte()& 0xff) | ((readByte() << 0x8) & 0xff00) | ((readByte() << 0x10) & 0xff0000) | ((readByte() << 0x18) & 0xff000000));
    }
    
    private boolean openStore()
    {
        try
        {
            // Opening with create set to false throws when the store does not exist, which sends a
            // first run down the defaults path.
            store = RecordStore.openRecordStore(STORE_NAME, false);
            data = store.getRecord(RECORD_ID);
            store.closeRecordStore();
            store = null;
            position = 0;
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A store that opened but could not be read is closed, so that save can delete it.
            try { store.closeRecordStore(); } catch (Exception ex) { }
            store = null;
        }

        // Defaults are written straight away so the next load finds a record. position is rewound
        // because save leaves it past the written fields.
        reset();
        save();
        position = 0;

        return false;
    }
    
    private String readString()
    {
        int i, len;
        byte[] dat;
        
        // Strings are a four-byte length followed by that many UTF-8 bytes. A decoding failure
        // returns null.
        len = readInt();
        dat = new byte[len];

        for (i = 0 ; i < dat.length ; ++i)
        {
            dat[i] = readByte();
        }
        
        try
        {
            return new String(dat, "UTF-8");
        }
        catch (Exception e) { return (null); }
    }
    
    public void reset()
    {
      hasSave = false;
       mode = 1;
      playerName = "霍元甲";
      level = 1;
      selectedIndex = 0;
      // hp and maxHp start equal. Level 1 gives 35, with defense 9 and attack 23.
      hp = maxHp = ScreenTransition.hpFor(level);
      defense = ScreenTransition.defenseFor(level);
      attack = ScreenTransition.attackFor(level);
      exp = 0;
      gold = 0;
      scene = 1;
      chapter = 1;
      savedRow = 1;

     // The first five party slots start available and the sixth locked, and none start hired.
     for (int i = 0 ; i < 5 ; ++i) {
       available[i] = true;
     }
     available[5] = false;

     for (int i = 0 ; i < 6 ; ++i) {
       hired[i] = false;
     }
    }
    
    private void writeBoolean(boolean b)
    {
        writeByte((byte)(b ? 1 : 0));
    }
    
    private void writeByte(byte b)
    {
        data[position] = b;
        ++position;
    }
    
    private void writeChar(char c)
    {
        writeByte((byte)(c & 0xff));
        writeByte((byte)((c & 0xff00) >> 8));
    }
    
    public void save()
    {
        position = 0;
        
        // Fields go out in the order load reads them: three flags, twelve ints and twelve party
        // flags, 63 bytes in all.
        writeBoolean(musicOn);
        writeBoolean(sfxOn);
        writeBoolean(hasSave);
        writeInt(mode);
        writeInt(level);
        writeInt(selectedIndex);
        writeInt(hp);
        writeInt(maxHp);
        writeInt(defense);
        writeInt(attack);
        writeInt(exp);
        writeInt(gold);
        writeInt(scene);
        writeInt(chapter);
        writeInt(savedRow);

        for (int i = 0 ; i < available.length ; ++i) {
          writeBoolean(available[i]);
        }

        for (int i = 0 ; i < hired.length ; ++i) {
          writeBoolean(hired[i]);
        }

        commitStore();
    }
    
    private void writeInt(int i)
    {
        writeByte((byte)(i & 0xff));
        writeByte((byte)((i & 0xff00) >> 0x8));
        writeByte((byte)((i & 0xff0000) >> 0x10));
        writeByte((byte)((i & 0xff000000) >> 0x18));
    }
    
    private void commitStore()
    {
        try
        {
            // Deleting first means the record added next lands in a fresh store, where the first
            // record gets id 1, the id openStore reads. A missing store only logs.
            RecordStore.deleteRecordStore(STORE_NAME);
        }
        catch (Exception e)   { System.out.println("DELETE2: "+e); }
        
        try
        {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            store = null;
        }
        catch (Exception e)   { System.out.println("SAVE: "+e); }
    }
    
    private void writeString(String s)
    {
        int res;
        byte[] dat = null;
        
        try
        {
            dat = s.getBytes("UTF-8");
        } catch (Exception e)  {  }

        writeInt(dat.length);

        for (res = 0 ; res < dat.length ; ++res)
        {
            writeByte(dat[res]);
        }
    }
}
