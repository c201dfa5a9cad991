/*
 * Local home for the job bean: create yields the local interface, which is looked up by COMP_NAME
 * in the component environment or by JNDI_NAME.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface RessuprimentoFiliaisJobLocalHome extends EJBLocalHome {
    String COMP_NAME = "java:comp/env/ejb/RessuprimentoFiliaisJobLocal";

    String JNDI_NAME = "RessuprimentoFiliaisJobLocal";

    RessuprimentoFiliaisJobLocal create() throws CreateException;
}
