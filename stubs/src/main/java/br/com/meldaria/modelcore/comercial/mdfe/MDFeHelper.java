// Stands in for the platform's br.com.meldaria.modelcore.comercial.mdfe.MDFeHelper: the engine that transmits MDF-e and their events to the fiscal authority (plain stand-in: nothing is transmitted).
package br.com.meldaria.modelcore.comercial.mdfe;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Collection;

public class MDFeHelper {

	/** What the authority answered to the calls of one helper. */
	public static class RelatorioServicoMdfe {
	}

	private final RelatorioServicoMdfe relatorioServico = new RelatorioServicoMdfe();

	public static MDFeHelper build() {
		return new MDFeHelper();
	}

	public RelatorioServicoMdfe getRelatorioServico() {
		return relatorioServico;
	}

	public void gerarLotes(Collection<DynamicVO> manifestos) throws Exception {
	}

	public void buscaProcessamentoLote(Collection<DynamicVO> manifestos) throws Exception {
	}

	public void marcarContigencia(Collection<DynamicVO> manifestos) throws Exception {
	}

	public void cancelarMDFe(DynamicVO viagemVO, DynamicVO manifestoVO, String justificativa) throws Exception {
	}

	public void encerrarMDFe(DynamicVO viagemVO, DynamicVO manifestoVO, BigDecimal uf, BigDecimal cidade) throws Exception {
	}

	public void incluirCondutor(DynamicVO viagemVO, DynamicVO manifestoVO, BigDecimal codParc) throws Exception {
	}

	public void enviarEventoInclusaoDFe(DynamicVO viagemVO, DynamicVO manifestoVO) throws Exception {
	}

	public void pagamentoOperacaoMDFe(DynamicVO viagemVO, DynamicVO manifestoVO, BigDecimal qtdViagens, BigDecimal nroViagem) throws Exception {
	}

	public void atualizaStatusEnvioDocumentosMDF(DynamicVO viagemVO, DynamicVO manifestoVO, String statusEnvio) throws Exception {
	}

	/** No service is reached: no report. */
	public RelatorioServicoMdfe consultaStatusServico(DynamicVO viagemVO) throws Exception {
		return null;
	}

	public RelatorioServicoMdfe consultarStatusDoMDFe(DynamicVO manifestoVO, DynamicVO viagemVO) throws Exception {
		return null;
	}

	/** The engine writes the XML by the layout: here an empty file. */
	public byte[] gerarXMLDaNotaEmArquivo(DynamicVO viagemVO, DynamicVO manifestoVO) throws Exception {
		return new byte[0];
	}

	public byte[] gerarXMLDaNotaEmArquivoParaConferencia(DynamicVO viagemVO, Collection<DynamicVO> manifestos) throws Exception {
		return new byte[0];
	}
}
