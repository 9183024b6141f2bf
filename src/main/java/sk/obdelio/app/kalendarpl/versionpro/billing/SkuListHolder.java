package sk.obdelio.app.kalendarpl.versionpro.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * Class handling SKU ({@link SkuData}) list of items.
 */
public class SkuListHolder {

    private static SkuListHolder instance;

    private List<SkuData> skuDataList;

    /**
     * Not synchronized; the constructor stores itself as the instance, so calls after the first
     * return the same list holder.
     */
    public static SkuListHolder getInstance() {
        if(instance == null) {
            return new SkuListHolder();
        }
        return instance;
    }

    private SkuListHolder() {
        instance = this;
        skuDataList = new ArrayList<>();
    }

    /**
     * Get list of items
     * @return list of items
     */
    public List<SkuData> getSkuDataList() {
        return skuDataList;
    }

    /**
     * Add item to list
     * @param skuData item to be added
     */
    public void addSkuData(SkuData skuData) {
        skuDataList.add(skuData);
    }

    /**
     * Return item from index
     * @param index index of item
     * @return item from index
     */
    public SkuData getItem(int index) {
        return skuDataList.get(index);
    }
}
