// Stands in for the platform's br.com.meldaria.modelcore.comercial.planejamentocompra.PlanejamentoCompraKIAHelper: the core's purchase planning engine (plain stand-in).
package br.com.meldaria.modelcore.comercial.planejamentocompra;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;

import org.jdom.Element;

public class PlanejamentoCompraKIAHelper {

	public PlanejamentoCompraKIAHelper(EntityFacade dwfFacade, JdbcWrapper jdbc) {
	}

	/** The core would create the plan's purchase orders: none is created here. */
	public void gerarPedidosPlanejamento(BigDecimal nuPca, ServiceContext ctx) throws Exception {
	}

	/** The core's stock projection of the plan's product: an empty one here. */
	public Element carregarDadosProjecao(BigDecimal nuPca, BigDecimal codProd) throws Exception {
		return new Element("projecao");
	}
}
