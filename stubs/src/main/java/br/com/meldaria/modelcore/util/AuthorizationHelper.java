// Stands in for the platform's br.com.meldaria.modelcore.util.AuthorizationHelper: the sign-in check of a user other than the logged-in one (plain stand-in).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;

import java.util.Collection;

/**
 * The platform's sign-in is not rebuilt: the user is found by name (TSIUSU.NOMEUSU) and the
 * password must equal what the user's row holds in INTERNO; otherwise the sign-in is refused.
 */
public final class AuthorizationHelper {
	private AuthorizationHelper() {
	}

	public static UsuarioVO getUserAuthenticate(String nomeUsu, String senha) throws Exception {
		Collection<?> usuarios = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("Usuario", "this.NOMEUSU = ?", new Object[] { nomeUsu }));
		DynamicVO usuarioVO = usuarios.isEmpty() ? null : (DynamicVO) usuarios.iterator().next();
		String interno = usuarioVO == null ? null : usuarioVO.asString("INTERNO");
		if (usuarioVO == null || !(interno == null ? "" : interno).equals(senha == null ? "" : senha)) {
			throw new IllegalArgumentException("Usuário/Senha inválido.");
		}
		return usuarioVO.wrapInterface(UsuarioVO.class);
	}
}
