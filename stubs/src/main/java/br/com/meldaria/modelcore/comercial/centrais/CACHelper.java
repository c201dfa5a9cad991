// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.CACHelper: the core's engine of the notes centre (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

import java.math.BigDecimal;

public class CACHelper {

	public void excluirNota(BigDecimal nuNota) throws Exception {
	}

	/** A note's share of a freight bill. */
	public static class NotasConhecimentoFrete {
		public BigDecimal nunota;
		public BigDecimal vlrfrete;
		public BigDecimal baseIcmsFrete;
		public BigDecimal icmsFrete;
	}

	/** The core writes the freight bill of the notes: nothing here. */
	public void incluirAlterarConhecimentoFrete(java.util.Collection<NotasConhecimentoFrete> notas, BigDecimal nufinFrete, BigDecimal vlrFrete) throws Exception {
	}

	/** The notes centre would create or change the header: nothing is written here. */
	public br.com.meldaria.modelcore.comercial.BarramentoRegra incluirAlterarCabecalho(br.com.meldaria.ws.ServiceContext ctx, org.jdom.Element cabecalho) throws Exception {
		return null;
	}

	public br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, br.com.meldaria.ws.ServiceContext ctx, org.jdom.Element itens, boolean validar) throws Exception {
		return null;
	}

	/** The notes centre would confirm the note: nothing is confirmed here. */
	public void processarConfirmacao(BigDecimal nuNota) throws Exception {
	}
}
