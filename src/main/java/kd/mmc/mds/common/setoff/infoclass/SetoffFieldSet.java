/*
 * Immutable record of a target field, by database key and by key, together with its source type
 * and source field key. All four fields are final and set once in the constructor, whose argument
 * order is targetDbKey, targetKey, sourceType, srcFieldKey. The getter for targetKey is spelled
 * gettargetKey.
 */
package kd.mmc.mds.common.setoff.infoclass;

public class SetoffFieldSet {
    private final String targetDbKey;
    private final String targetKey;
    private final String sourceType;
    private final String srcFieldKey;

    public SetoffFieldSet(String targetDbKey,String targetKey,String sourceType, String srcFieldKey)
    {
        this.targetDbKey=targetDbKey;
        this.sourceType=sourceType;
        this.srcFieldKey=srcFieldKey;
        this.targetKey=targetKey;

    }

    public String getTargetDbKey() {
        return targetDbKey;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }

    public String gettargetKey(){ return targetKey;};
}
