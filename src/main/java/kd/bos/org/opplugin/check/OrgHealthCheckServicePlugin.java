/*
 * Operation plugin that narrows the fields loaded for the operation to the id alone and attaches
 * an OrgHealthCheckValidator built on the plugin's org operation context.
 */
package kd.bos.org.opplugin.check;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.org.opplugin.AbstractOrgOpPlugin;

public class OrgHealthCheckServicePlugin extends AbstractOrgOpPlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().clear();
        e.getFieldKeys().add("id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OrgHealthCheckValidator(this.orgOpContext));
    }
    
}
