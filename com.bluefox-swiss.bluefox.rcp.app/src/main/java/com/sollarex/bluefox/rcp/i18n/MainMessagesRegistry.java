package com.sollarex.bluefox.rcp.i18n;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.nls.BaseMessageRegistry;
import org.eclipse.e4.core.services.nls.Translation;

/**
 * Hands the current MainMessages to the registered widgets, again on each locale change.
 */
@Creatable
public class MainMessagesRegistry extends BaseMessageRegistry<MainMessages> {

    @Override
    @Inject
    public void updateMessages(@Translation MainMessages messages) {
        super.updateMessages(messages);
    }
}
