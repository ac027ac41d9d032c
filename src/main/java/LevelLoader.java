import java.util.Enumeration;
import java.util.Hashtable;

public class LevelLoader implements LevelHandler {



    private ItemData currentItem;
    private Hashtable normalItems;
    private Hashtable specialItems;

    private int startTime;
    private int maxWidth;
    private int maxHeight;

    private int mode;

    public final void load() {
        normalItems =new Hashtable();
        specialItems =new Hashtable();
        maxHeight=-9999999;
        maxWidth=-9999999;
        startTime=33;

        try{
            BaseCanvas.openPack("/6");
            LevelReader lw = new LevelReader();

            lw.open("/6",Game.getLevelOffset(Game.currentLevel()));

            lw.setHandler(this);
            lw.parse();

        }
        catch(Throwable e){
            BaseCanvas.check(false,"Error loading level logic!");
        }
    }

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

    public boolean onCommand(int trigger,int isFirst, int selectedIndex, int blockX) {

        if (trigger==19 && Game.currentLevel()+1!=isFirst){
            return false;
        }
        switch(trigger){
            case 26:
                mode=isFirst;
                break;
            case 22:
                currentItem=new ItemData(null);
                break;
        }
        return true;
    }
    public boolean onSave(int trigger,int isFirst) {
        switch(trigger) {
            case 22: {
                if (mode == 28) {
                    specialItems.put(new Integer(currentItem.type), currentItem);
                } else {
                    normalItems.put(new Integer(currentItem.type), currentItem);
                }
                break;
            }
            case 19: {
                if(maxHeight==-9999999&&maxWidth==-9999999){
                    maxHeight=180;
                } else if (maxHeight!=-9999999&&maxWidth!=-9999999){
                    maxWidth=-9999999;
                }
                Game.setMaxHeight(maxHeight);
                Game.setMaxWidth(maxWidth);
                WeightedPicker table1 = new WeightedPicker(18);
                Enumeration keys = normalItems.keys();
                while (keys.hasMoreElements()) {
                    Integer key = (Integer) keys.nextElement();
                    ItemData item=(ItemData)(normalItems.get(key));
                    SaveRecord r = new SaveRecord();
                    r.id = item.type;
                    r.period = item.weight;
                    r.remaining = item.maxCount;
                    table1.addEntry(r);
                }
                GameBoard.setScoreTable(table1);

                WeightedPicker table2 = new WeightedPicker(specialItems.size());
                Enumeration specialKeys = specialItems.keys();
                while (specialKeys.hasMoreElements()) {
                    Integer key = (Integer) specialKeys.nextElement();
                    ItemData item=(ItemData)(specialItems.get(key));
                    SaveRecord r = new SaveRecord();
                    r.id = item.type;
                    r.period = item.weight;
                    r.remaining = item.maxCount;
                    table2.addEntry(r);
                }
                GameBoard.setBonusTable(table2);
                Game.setStartTime(startTime);
                return true;
            }
        }
        return false;
        }
    public void onValue(int trigger,int isFirst, int selectedIndex) {
        switch(trigger){
            case 22:{
                applyItemField(isFirst, selectedIndex);
                break;
            }
            case 19:{
                applyLevelField(isFirst, selectedIndex);
                break;
            }
        }
    }

    private void applyItemField(int isFirst, int selectedIndex) {
        switch(isFirst){
            case 18:
                currentItem.type=mapEventToIndex(selectedIndex);
                break;
            case 17:
                currentItem.weight=selectedIndex;
                break;
            case 21:
                currentItem.maxCount =selectedIndex==-1?Integer.MAX_VALUE:selectedIndex;
                break;
            case 23:
                currentItem.preferredMaxCount =selectedIndex==-1?0:selectedIndex;
                break;
        }
    }

    private void applyLevelField(int isFirst, int selectedIndex) {
        switch(isFirst){
            case 20:
                maxWidth = selectedIndex<0?-9999999:selectedIndex;
                break;
            case 24:
                maxHeight = selectedIndex<0?-9999999:selectedIndex;
                break;
            case 32:
                startTime = selectedIndex;
                break;
        }
    }



}
