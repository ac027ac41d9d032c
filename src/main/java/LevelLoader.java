/*
 * Loads the current level's rules from pack "/6" by acting as the handler that a LevelReader calls
 * while parsing. An item block (tag 22) creates an ItemData on onCommand, fills it through onValue
 * and, on onSave, stores it in the special or normal map according to the last mode value. The
 * level block (tag 19) gets limits and a level type through onValue, and its onSave settles the
 * time and shot limits, passes them to Game, and builds weighted item tables from both maps for
 * GameBoard.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class LevelLoader implements LevelHandler {



    /**
     * Item being filled between its tag 22 command and its save.
     */
    private ItemData currentItem;
    /**
     * Both maps are keyed by mapped item type, so a later item with the same type replaces the
     * earlier one.
     */
    private Hashtable normalItems;
    private Hashtable specialItems;

    /**
     * -9999999 marks a limit as not given; levelType defaults to 33.
     */
    private int levelType;
    private int shotLimit;
    private int timeLimit;

    /**
     * Last value of tag 26; 28 sends saved items to the special map.
     */
    private int mode;

    /**
     * Defaults are reset before each parse so nothing carries over from the previous level; any
     * Throwable is reported through BaseCanvas.check(false, ...).
     */
    public final void load() {
        normalItems =new Hashtable();
        specialItems =new Hashtable();
        timeLimit=-9999999;
        shotLimit=-9999999;
        levelType=33;

        try{
            BaseCanvas.openPack("/6");
            LevelReader reader = new LevelReader();

            // The reader starts at the current level's offset in the pack.
            reader.open("/6",Game.getLevelOffset(Game.currentLevel()));

            reader.setHandler(this);
            reader.parse();

        }
        catch(Throwable e){
            BaseCanvas.check(false,"Error loading level logic!");
        }
    }

    /**
     * Maps file item codes 1-16 onto indices 0-15 in a non-sequential order (e.g. 9 gives 13, 10
     * gives 8); any other code gives -1.
     */
    private static final int mapEventToIndex(int index){
        switch( index){
            case 1:
                index=0;
                break;
            case 2:
                index=1;
                break;
            case 3:
                index=2;
                break;
            case 4:
                index=3;
                break;
            case 5:
                index=4;
                break;
            case 6:
                index=5;
                break;
            case 7:
                index=6;
                break;
            case 8:
                index=7;
                break;
            case 9:
                index=13;
                break;
            case 10:
                index=8;
                break;
            case 11:
                index=11;
                break;
            case 12:
                index=9;
                break;
            case 13:
                index=14;
                break;
            case 14:
                index=12;
                break;
            case 15:
                index=10;
                break;
            case 16:
                index=15;
                break;
            default:
                index=-1;
        }
        return index;
    }

    public boolean onCommand(int tag,int value, int depth, int count) {

        // Level numbers in the file count from 1, so a level block whose number is not
        // currentLevel() + 1 is refused by returning false.
        if (tag==19 && Game.currentLevel()+1!=value){
            return false;
        }
        switch(tag){
            case 26:
                mode=value;
                break;
            case 22:
                currentItem=new ItemData(null);
                break;
        }
        return true;
    }
    /**
     * Returns true only for the level block save; item saves and other tags return false.
     */
    public boolean onSave(int tag,int value) {
        switch(tag) {
            case 22: {
                if (mode == 28) {
                    specialItems.put(new Integer(currentItem.type), currentItem);
                } else {
                    normalItems.put(new Integer(currentItem.type), currentItem);
                }
                break;
            }
            case 19: {
                // With no limit given, a 180 time limit is used; with both given, the shot limit
                // is dropped and time wins. With only one given it passes through, e.g. shots 30
                // alone gives time -9999999 and shots 30.
                if(timeLimit==-9999999&&shotLimit==-9999999){
                    timeLimit=180;
                } else if (timeLimit!=-9999999&&shotLimit!=-9999999){
                    shotLimit=-9999999;
                }
                Game.setTimeLimit(timeLimit);
                Game.setShotLimit(shotLimit);
                // The normal table has a fixed capacity of 18, while the special table is sized to
                // its map; each record carries type as id, weight as period and maxCount as
                // remaining.
                WeightedPicker kindTable = new WeightedPicker(18);
                Enumeration keys = normalItems.keys();
                while (keys.hasMoreElements()) {
                    Integer key = (Integer) keys.nextElement();
                    ItemData item=(ItemData)(normalItems.get(key));
                    SaveRecord r = new SaveRecord();
                    r.id = item.type;
                    r.period = item.weight;
                    r.remaining = item.maxCount;
                    kindTable.addEntry(r);
                }
                GameBoard.setKindTable(kindTable);

                WeightedPicker specialTable = new WeightedPicker(specialItems.size());
                Enumeration specialKeys = specialItems.keys();
                while (specialKeys.hasMoreElements()) {
                    Integer key = (Integer) specialKeys.nextElement();
                    ItemData item=(ItemData)(specialItems.get(key));
                    SaveRecord r = new SaveRecord();
                    r.id = item.type;
                    r.period = item.weight;
                    r.remaining = item.maxCount;
                    specialTable.addEntry(r);
                }
                GameBoard.setSpecialTable(specialTable);
                Game.setLevelType(levelType);
                return true;
            }
        }
        return false;
        }
    public void onValue(int tag,int key, int value) {
        switch(tag){
            case 22:{
                applyItemField(key, value);
                break;
            }
            case 19:{
                applyLevelField(key, value);
                break;
            }
        }
    }

    private void applyItemField(int key, int value) {
        switch(key){
            case 18:
                currentItem.type=mapEventToIndex(value);
                break;
            case 17:
                currentItem.weight=value;
                break;
            case 21:
                // -1 means no cap and becomes Integer.MAX_VALUE.
                currentItem.maxCount =value==-1?Integer.MAX_VALUE:value;
                break;
            case 23:
                // -1 becomes 0.
                currentItem.preferredMaxCount =value==-1?0:value;
                break;
        }
    }

    private void applyLevelField(int key, int value) {
        switch(key){
            case 20:
                // Any negative value marks the limit as not given.
                shotLimit = value<0?-9999999:value;
                break;
            case 24:
                timeLimit = value<0?-9999999:value;
                break;
            case 32:
                levelType = value;
                break;
        }
    }



}
