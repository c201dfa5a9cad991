// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper: the electronic transport document (CT-e) services towards SEFAZ (plain stand-in).
package br.com.meldaria.modelcore.comercial.nfe;

import java.math.BigDecimal;
import java.util.Collection;

public class ServicosCTeHelper {

	public static void gerarLoteCTe(Collection<BigDecimal> ctes) throws Exception {
	}

	public void buscaProcessamentoLote(Collection<BigDecimal> ctes, boolean interativo, boolean imprimir) throws Exception {
	}

	/** The SEFAZ codes of the CT-e's events. */
	public static final class EventosCTe {
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal(110110);
		public static final BigDecimal CANCELAMENTO = new BigDecimal(110111);
		public static final BigDecimal EPEC = new BigDecimal(110113);
		public static final BigDecimal REGISTROS_MULTIMODAL = new BigDecimal(110160);

		private EventosCTe() {
		}
	}

	private final ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = new ServicosNFeHelper2.RelatorioServicosNfe();

	/** What the services answered: nothing is sent, so nothing. */
	public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServicos() {
		return relatorioServicos;
	}

	public void buscaProcessamentoLote(Collection<BigDecimal> ctes, boolean incluirNotasEnviadas) throws Exception {
	}

	/** The CT-e that an annulment CT-e annulled: the engine's link is not kept here, so none. */
	public static br.com.meldaria.jape.bmp.PersistentLocalEntity getNotaOrigem(BigDecimal nuNota, br.com.meldaria.jape.EntityFacade facade) throws Exception {
		return null;
	}

	public void gerarComprovanteEntregaCTe(Collection<BigDecimal> ctes, java.util.Map<String, Object> params) throws Exception {
	}

	public void cancelarComprovanteEntregaCTe(Collection<BigDecimal> ctes) throws Exception {
	}

	public void setImprimeCteCancelado(boolean imprimeCteCancelado) {
	}

	public void imprimirDacte(Collection<BigDecimal> ctes) throws Exception {
	}

	public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
	}

	public void consultarStatusDaNota(BigDecimal nuNota) throws Exception {
	}

	public void gerarEPEC(Collection<BigDecimal> ctes) throws Exception {
	}

	public void marcarEPEC(Collection<BigDecimal> ctes) throws Exception {
	}

	public void desmarcarEPEC(Collection<BigDecimal> ctes) throws Exception {
	}

	public void marcarFSDA(Collection<BigDecimal> ctes) throws Exception {
	}

	public void desmarcarFSDA(Collection<BigDecimal> ctes) throws Exception {
	}

	public void inutilizarNumeracao(br.com.meldaria.modelcore.comercial.ServicosNFeHelper.InutilizaNFE inutilizacao) throws Exception {
	}

	public void enviarCartaCorrecao(BigDecimal nuNota, String paths, org.jdom.Element cte) throws Exception {
	}

	/** The engine writes the CT-e's XML by the layout: here an empty file. */
	public byte[] gerarXMLDaNotaEmArquivo(BigDecimal nuNota) throws Exception {
		return new byte[0];
	}

	/** The events are sent to the authority: nothing is sent, the answer is empty. */
	public org.jdom.Element eventoGuiaTranspVal(BigDecimal nuNota) throws Exception {
		return new org.jdom.Element("retorno");
	}

	public org.jdom.Element eventoPrestacaoServicoDesarco(InfoEventoPrestServDesacordo info) throws Exception {
		return new org.jdom.Element("retorno");
	}

	/** The CT-e's XML would be e-mailed: nothing is sent here. */
	public void enviarEmailXMLNota(Collection<BigDecimal> ctes) throws Exception {
	}

	/** The cancellation's XML would be e-mailed: nothing is sent here. */
	public void enviarXmlCancelamentoPorEmail(br.com.meldaria.jape.core.JapeSession.SessionHandle hnd, BigDecimal nuNota, ServicosNFeHelper2.RelatorioServicosNfe relatorio, boolean interativo) throws Exception {
	}
}
