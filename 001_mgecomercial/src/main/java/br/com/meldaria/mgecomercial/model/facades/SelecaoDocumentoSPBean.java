package br.com.meldaria.mgecomercial.model.facades;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class SelecaoDocumentoSPBean implements SessionBean {

	/**
	 * Resolves the automatic operation type for a note through a stored procedure.
	 */
	private BigDecimal getTopAutomatica(Connection connection, BigDecimal nuNota, BigDecimal codUsu) throws Exception {
		BigDecimal top = null;
		
		// The procedure takes the note number and user code as inputs; parameter 3 is the numeric
		// output read back below.
		CallableStatement cstmt = connection.prepareCall("{call STP_RESOLVE_TOP_FAT(?, ?, ?)}"); //$NON-NLS-1$
		cstmt.setBigDecimal(1, nuNota);
		cstmt.setBigDecimal(2, codUsu);
		cstmt.registerOutParameter(3, Types.NUMERIC);
		cstmt.execute();

		// A NULL out parameter is returned as zero, so callers cannot tell "no automatic type"
		// from a resolved type of zero.
		top = BigDecimalUtil.getValueOrZero(cstmt.getBigDecimal(3));
		// The statement is closed only after a successful execute; an exception above leaves it
		// open.
		cstmt.close();
		
		return top;
	}


	/**
	 * Prefix for configuration keys naming the operation type per billing kind.
	 */
	private static final String PREFIX_CONF_TIPOPER = "TipOperFat:";
	private static final String TIPO_FATURAMENTO_NORMAL = "FaturamentoNormal";
	private static final String TIPO_FATURAMENTO_DIRETO = "FaturamentoDireto";
	private static final String TIPO_FATURAMENTO_ESTOQUE = "FaturamentoEstoque";
	private static final String TIPO_FATURAMENTO_ESTOQUE_DEIXANDO_PENDENTE = "FaturamentoEstoqueDeixandoPendente";

	private static final String CANCELAMENTO_COM_VLR_MAXIMO = "2";


	private SessionContext sessionContext;

	private static final String NFSE = "N";
	private static final String NFSE_CANCELADA = "C";
}
