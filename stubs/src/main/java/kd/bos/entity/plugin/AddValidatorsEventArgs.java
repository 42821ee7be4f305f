// Stand-in for the platform class kd.bos.entity.plugin.AddValidatorsEventArgs: the operation's validators, holding
// the registered ones already; a validator added either way knows the operation key at once.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators;

    public AddValidatorsEventArgs(String operationKey) {
        this.validators = new ArrayList<AbstractValidator>() {
            @Override
            public boolean add(AbstractValidator validator) {
                validator.setOperateKey(operationKey);
                return super.add(validator);
            }
        };
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }
}
