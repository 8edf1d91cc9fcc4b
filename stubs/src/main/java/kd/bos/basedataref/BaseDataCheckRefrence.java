/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.basedataref;

import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

public class BaseDataCheckRefrence {
    public boolean isRefrenced(BasedataEntityType type, Object pk) {
        return BaseDataRefrenceHelper.isRefrenced(type, pk);
    }
}
