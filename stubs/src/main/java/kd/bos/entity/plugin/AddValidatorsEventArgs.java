/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

/** The validators of an operation: plug-ins add theirs. */
public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators;
    private DynamicObject[] dataEntities = new DynamicObject[0];

    public AddValidatorsEventArgs() {
        this(new ArrayList<>());
    }

    public AddValidatorsEventArgs(List<AbstractValidator> validators) {
        this.validators = validators;
    }

    public AddValidatorsEventArgs(List<AbstractValidator> validators, DynamicObject[] dataEntities) {
        this(validators);
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() { return dataEntities; }
    public void addValidator(AbstractValidator validator) { validators.add(validator); }
    public List<AbstractValidator> getValidators() { return validators; }
}
