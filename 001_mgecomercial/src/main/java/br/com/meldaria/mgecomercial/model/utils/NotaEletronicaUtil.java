package br.com.meldaria.mgecomercial.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

/**
 * Checks shared by the services of the electronic fiscal documents.
 */
public class NotaEletronicaUtil {

	/**
	 * A disablement of numbering (inutilização) may only be created by a user whose row allows it
	 * (PERMINUTILIZACAO = 'S'); any other user is refused.
	 */
	public static void validarInutilizacao(BigDecimal codUsu, EntityFacade dwfFacade) throws Exception {
		// The user row is read by primary key alone; no other field of it is checked here.
		DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
		// The constant is compared first, so a null or any value other than 'S' refuses the user.
		if (!"S".equals(usuarioVO.asString("PERMINUTILIZACAO"))) {
			// The refusal is registered at ERROR level under COM_E00900, and what registry returns
			// is thrown.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00900",
					new IllegalStateException("O usuário " + codUsu + " não tem permissão para inutilizar numeração de documentos eletrônicos."));
		}
	}
}
