package kd.fi.fa.opplugin.assetcard;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.plugin.PlugInRegistry;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportContext;
import kd.fi.fa.test.FaSeed003;

/** D12: the import of asset cards matches by id only, in forced batches of 2000. */
class AssetCardImportConfigTest extends FaSeed003 {

    @Test
    void importMatchesCardsByIdInBatches() {
        obj("fa_asset_card", "number", "A1", "name", "card");
        FaAssetCardImportConfigPlugin p = (FaAssetCardImportConfigPlugin) PlugInRegistry.create("import.fa_asset_card").stream()
                .filter(FaAssetCardImportConfigPlugin.class::isInstance).findFirst().get();
        p.setContext(new ImportContext("fa_asset_card", List.of(), new HashMap<>()));
        List<ComboItem> keys = p.getOverrideFieldsConfig();
        assertEquals(1, keys.size());
        assertEquals("id", keys.get(0).getValue());
        assertEquals("id", p.getDefaultKeyFields());
        assertEquals(2000, p.getBatchImportSize());
        assertTrue(p.isForceBatch());
    }
}
