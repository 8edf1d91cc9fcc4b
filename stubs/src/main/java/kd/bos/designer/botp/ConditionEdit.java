/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.designer.botp;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The form plug-in that edits a conversion condition. */
public class ConditionEdit extends AbstractFormPlugin {
}
