// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper: the service-invoice (NFS-e) engine and its city-hall web services (plain stand-in).
package br.com.meldaria.modelcore.comercial.nfse;

import java.math.BigDecimal;
import java.util.Collection;

public class NFSeHelpper {

	/** The city hall is not asked here: the notes keep their status. */
	public void buscaAutorizacaoNotas(Collection<BigDecimal> notas) throws Exception {
	}

	/** The service notes' engine (plain stand-in): nothing reaches the city's service, so no counts. */
	public br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper imprimeNFSe(Collection<BigDecimal> notas) throws Exception {
		return null;
	}

	public void enviarLoteNFSe(Collection<BigDecimal> notas) throws Exception {
	}

	public void enviarLoteSubstituicaoNFSe(Collection<BigDecimal> notas) throws Exception {
	}

	public void cancelarNotas(Collection<BigDecimal> notas, String motivo) throws Exception {
	}

	public void inutilizarNumeracaoRPS(BigDecimal codEmp, int inicio, int fim) throws Exception {
	}

	public void buscarAutorizacaoPorData(BigDecimal codEmp, java.sql.Timestamp data) throws Exception {
	}

	public int getQtdRPSGerados() {
		return 0;
	}

	public int getQtdNFSeCriadas() {
		return 0;
	}

	public int getQtdNFSeCanceladas() {
		return 0;
	}

	/** Whether the city has a replacement flow of its own: the engine's table; no. */
	public boolean usaSubstituicaoEspecifica(int codMunicipio) throws Exception {
		return false;
	}

	/** The NFS-e would be e-mailed: nothing is sent here. */
	public void enviarEmailNota(BigDecimal nuNota) throws Exception {
	}

	public void enviarEmailNotaCancelada(BigDecimal nuNota) throws Exception {
	}

	/** The city's size of a cancellation's reason: none known. */
	public static int getMotCancelamentoSize(br.com.meldaria.jape.vo.DynamicVO empVO) throws Exception {
		return 0;
	}
}
