/*
 * Builds two fa_depremethod objects in memory and saves both in one save call. It prints the
 * success flag, the saved ids and every error or validation message. It then sets two fields on an
 * opened fa_storeplace form and prints the fulladdress value that results. Nothing is read back
 * from storage.
 */
package kd.fi.fa.example;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Does the host's part: puts two depreciation methods through the "save" operation of
 * fa_depremethod (its plug-in FaDepreMethodSaveOp validates them), and opens the store-place form
 * fa_storeplace, where FaStorePlaceEditPlugin rebuilds the full address when the detail address changes.
 */
public class Main {
    public static void main(String[] args) {
        // Type "51" with zero years and no year entries.
        DynamicObject byDay = newMethod("51", 0);
        DynamicObject byYear = newMethod("1", 2);
        DynamicObjectCollection years = byYear.getDynamicObjectCollection("entry_year");
        // Two year rows at 50 each, each holding two period rows at 25. The period rates of a year
        // add up to 50, its year rate, and the year rates add up to 100.
        for (int year = 1; year <= 2; year++) {
            DynamicObject row = years.addNew();
            row.set("yearnumber", year);
            row.set("yeardeprerate", new BigDecimal("50"));
            DynamicObjectCollection periods = row.getDynamicObjectCollection("entry_period");
            for (int period = 1; period <= 2; period++) {
                periods.addNew().set("perioddeprerate", new BigDecimal("25"));
            }
        }
        // Both objects go in one call with null options, so a single result covers the pair.
        OperationResult result = OperationServiceHelper.executeOperate("save", "fa_depremethod",
                new DynamicObject[] {byDay, byYear}, null);
        System.out.println("save fa_depremethod: success=" + result.isSuccess()
                + " saved ids=" + result.getSuccessPkIds());
        result.getAllErrorOrValidateInfo().forEach(info -> System.out.println("  message: " + info.getMessage()));

        FormView view = FormView.open("fa_storeplace");
        // The division is emptied before detailaddress is set, so the printed fulladdress is what
        // the form builds when there is no division.
        view.getModel().setValue("strativedivision", "");
        view.getModel().setValue("detailaddress", "No. 1 Science Road");
        System.out.println("fa_storeplace fulladdress after setValue: " + view.getModel().getValue("fulladdress"));
    }

    /**
     * Only type and yeardepreamount are set here; entries are added by the caller.
     */
    private static DynamicObject newMethod(String type, int years) {
        DynamicObject method = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_depremethod"));
        method.set("type", type);
        method.set("yeardepreamount", years);
        return method;
    }
}
