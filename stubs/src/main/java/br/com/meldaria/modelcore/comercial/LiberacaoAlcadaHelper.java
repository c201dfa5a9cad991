// Stands in for the platform's br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper: the approval (release) engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class LiberacaoAlcadaHelper {
	public static void processarLiberacao(br.com.meldaria.modelcore.comercial.LiberacaoSolicitada p0) throws Exception {
	}

	public static org.jdom.Element buildXMLLiberacoesPendentes(java.util.Collection p0) throws Exception {
		return null;
	}

	/** The release request's row (TSILIB) by its key. */
	public static br.com.meldaria.jape.bmp.PersistentLocalEntity buscaTSILIB(java.math.BigDecimal chave, String tabela, java.math.BigDecimal evento, java.math.BigDecimal sequencia) throws Exception {
		return br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("LiberacaoLimite", new Object[] { chave, tabela, evento, sequencia });
	}

	/** The core's notices to the approvers: none are sent here. */
	public static void enviarNotificacoes(java.util.Map<java.math.BigDecimal, java.util.ArrayList<br.com.meldaria.jape.vo.DynamicVO>> liberacoesPorUsuario, br.com.meldaria.jape.dao.JdbcWrapper jdbc) throws Exception {
	}

	public static br.com.meldaria.jape.bmp.PersistentLocalEntity buscaTSILIB(java.math.BigDecimal chave, String tabela, int evento, java.math.BigDecimal sequencia) throws Exception {
		return buscaTSILIB(chave, tabela, java.math.BigDecimal.valueOf(evento), sequencia);
	}
}
