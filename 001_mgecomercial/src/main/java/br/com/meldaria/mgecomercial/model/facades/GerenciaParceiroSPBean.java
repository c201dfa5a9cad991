/*
 * Answers XML service calls that read item-level movement data filtered by one partner code
 * (CODPARC) or by a product-group range, plus one update call. Each read method takes the required
 * "criterio" element from the request body and builds a NativeSql statement, from a script stored
 * beside this class or, in getVendedor, from text produced by RentabilidadeHelpper. It appends
 * filters bound as named parameters, may rewrite value terms inside the SQL buffer, and hands the
 * statement to the matching GerenciaHelper method, whose result is added to the response body.
 * Every method opens a JapeSession first, and the read methods also open a JDBC session on the DWF
 * facade's wrapper, closing both in finally blocks. The only shared state is the
 * container-supplied SessionContext, which atualizarUltNegociacao uses on failure.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgecomercial.model.facades.helpper.GerenciaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.RentabilidadeHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class GerenciaParceiroSPBean implements SessionBean {

    /**
     * Assigned by the container through setSessionContext and read only in
     * atualizarUltNegociacao's catch block, so it must be set before that method fails.
     */
    private SessionContext context;


    public GerenciaParceiroSPBean() {
    }


    /**
     * Hands the whole update to GerenciaHelper together with the request's "criterio" element and
     * opens no JDBC session of its own. On any exception it first marks the container transaction
     * rollback-only and then rethrows through MGEModelException.throwMe, so the update's changes
     * are not committed; none of the read methods below take this rollback step.
     */
    public void atualizarUltNegociacao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            GerenciaHelper.atualizarUltNegociacao( criterio );
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe( e );
        } finally {
            JapeSession.close( hnd );
        }
    }


    public void ejbActivate() throws EJBException, RemoteException {
    }


    public void ejbPassivate() throws EJBException, RemoteException {
    }


    public void ejbRemove() throws EJBException, RemoteException {
    }


    /**
     * Partner-only statistics: loads queEstat.sql and always appends both the USOPROD and the
     * CODPARC filters, so codParc is mandatory here, unlike in the group mode of getGruposProdutos
     * and getProdutos.
     */
    public void getEstatisticas(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The wrapper has to be in an open session before the NativeSql built on it runs; the
            // finally block closes that session again.
            jdbc.openSession();

            final Element criterio = XMLUtils.getRequiredChild( ctx.getRequestBody(), "criterio" );

            final BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal( criterio, "codParc" );
            // Picks the USOPROD value to exclude: when exibCompFormula reads true the filter
            // becomes USOPROD <> '*', otherwise USOPROD <> 'D', so rows with usage 'D' are dropped
            // only while exibCompFormula is false.
            final String usoProd = XMLUtils.getAttributeAsBoolean( criterio, "exibCompFormula" ) ? "*" : "D";
            final boolean somarST = XMLUtils.getAttributeAsBoolean( criterio, "somarST" );
            final boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean( criterio, "naoConsiderarOutros" );

            NativeSql queEstat = new NativeSql( jdbc );
            // Loaded relative to this class; the " AND ..." clauses appended next only form valid
            // SQL if the loaded text ends in a condition they can extend.
            queEstat.loadSql( this.getClass(), "queEstat.sql" );

            queEstat.appendSql( " AND ITE.USOPROD <> :USOPROD" );
            queEstat.setNamedParameter( "USOPROD", usoProd );

            queEstat.appendSql( " AND TGFCAB.CODPARC = :CODPARC");
            queEstat.setNamedParameter( "CODPARC", codParc );

            // With somarST on, every "+ ITE.VLRSUBST" term in the buffer is replaced so that
            // VLRSUBST is added only on rows whose TIPMOV is 'O' or 'C' and whose SOMASUBST check
            // gives 'S'; other rows add 0. With somarST off the text is left as is and VLRSUBST is
            // added on every row.
            if (somarST) {
                StringUtils.replaceString( "+ ITE.VLRSUBST",
                                           "+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END",
                                           queEstat.getSqlBuf(), true);
            }

            // When naoConsiderarOutros is false, "* VCA.INDITENS" becomes a CASE that multiplies
            // rows with TIPMOV 'O' or 'C' by INDITENSSEMOUTROS and all other rows by INDITENS.
            // When it is true, the plain INDITENS factor stays.
            if (!naoConsiderarOutros) {
            	 StringUtils.replaceString( "* VCA.INDITENS",
                         "* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END",
                         queEstat.getSqlBuf(), true);
            }

            // GerenciaHelper runs the prepared statement and also receives the criterio element;
            // the element it returns is appended to the response body.
            ctx.getBodyElement().addContent( GerenciaHelper.getEstatisticas( queEstat, criterio ) );
        } catch (Exception e) {
        	MGEModelException.throwMe( e );
        } finally {
            // Closed in reverse order of opening: the JDBC session first, then the JapeSession.
            JdbcWrapper.closeSession( jdbc );
            JapeSession.close( hnd );
        }
    }


    /**
     * Two filter modes chosen by isGerenciaGruposProdutos: by partner code, or by an inclusive
     * product-group range. The USOPROD filter and both SQL rewrites apply in either mode.
     */
    public void getGruposProdutos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            final Element criterio = XMLUtils.getRequiredChild( ctx.getRequestBody(), "criterio" );

            BigDecimal codParc 			= null;
            BigDecimal codGrupoProdIni	= null;
            BigDecimal codGrupoProdFim	= null;
            final String usoProd = XMLUtils.getAttributeAsBoolean( criterio, "exibCompFormula" ) ? "*" : "D";
            final boolean somarST = XMLUtils.getAttributeAsBoolean( criterio, "somarST" );
            final boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean( criterio, "naoConsiderarOutros" );
            // Only the exact string "S" selects group mode; "s", any other value, or an absent
            // attribute (equals on null is false) keeps partner mode.
            final boolean isGerenciaGruposProdutos = "S".equals( XMLUtils.getAttributeAsString( criterio, "isGerenciaGruposProdutos" ) );

            NativeSql queGrp = new NativeSql( jdbc );
            queGrp.loadSql( this.getClass(), "queGrp.sql" );
            // In partner mode only codParc is required. In group mode both bounds are required and
            // inclusive: codGrupoProdIni 100 and codGrupoProdFim 199 keep groups 100 through 199,
            // while a reversed pair such as 200 and 100 matches no rows.
            if(!isGerenciaGruposProdutos){
            	codParc = XMLUtils.getRequiredAttributeAsBigDecimal( criterio, "codParc" );
            	queGrp.appendSql( " AND TGFCAB.CODPARC = :CODPARC");
                queGrp.setNamedParameter( "CODPARC", codParc );
            }else{
            	codGrupoProdIni = XMLUtils.getRequiredAttributeAsBigDecimal( criterio, "codGrupoProdIni" );
            	codGrupoProdFim = XMLUtils.getRequiredAttributeAsBigDecimal( criterio, "codGrupoProdFim" );
            	queGrp.appendSql( " AND PRO.CODGRUPOPROD >= :CODINI");
            	queGrp.setNamedParameter( "CODINI", codGrupoProdIni );
            	queGrp.appendSql( " AND PRO.CODGRUPOPROD <= :CODFIM");
            	queGrp.setNamedParameter( "CODFIM", codGrupoProdFim );
            }


            // Appended after the mode branch, so it filters both modes the same way.
            queGrp.appendSql( " AND ITE.USOPROD <> :USOPROD" );
            queGrp.setNamedParameter( "USOPROD", usoProd );

            if (somarST) {
                StringUtils.replaceString( "+ ITE.VLRSUBST",
                                           "+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END",
                                           queGrp.getSqlBuf(), true);
            }

            if (!naoConsiderarOutros) {
           	 StringUtils.replaceString( "* VCA.INDITENS",
           			 			"* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END",
                                 queGrp.getSqlBuf(), true);
            }


            ctx.getBodyElement().addContent( GerenciaHelper.getGruposProdutos( queGrp, criterio ) );
        } catch (Exception e) {
        	MGEModelException.throwMe( e );
        } finally {
            JdbcWrapper.closeSession( jdbc );
            JapeSession.close( hnd );
        }

    }


    /**
     * Same partner-only pipeline as getEstatisticas, differing only in the script, queMovto.sql,
     * and in the GerenciaHelper.getMovimentos call that consumes it.
     */
    public void getMovimentos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            final Element criterio = XMLUtils.getRequiredChild( ctx.getRequestBody(), "criterio" );

            final BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal( criterio, "codParc" );
            final String usoProd = XMLUtils.getAttributeAsBoolean( criterio, "exibCompFormula" ) ? "*" : "D";
            final boolean somarST = XMLUtils.getAttributeAsBoolean( criterio, "somarST" );
            final boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean( criterio, "naoConsiderarOutros" );

            NativeSql queMovto = new NativeSql( jdbc );
            queMovto.loadSql( this.getClass(), "queMovto.sql" );

            queMovto.appendSql( " AND ITE.USOPROD <> :USOPROD" );
            queMovto.setNamedParameter( "USOPROD", usoProd );


            queMovto.appendSql( " AND TGFCAB.CODPARC = :CODPARC" );
            queMovto.setNamedParameter( "CODPARC", codParc );

            if (somarST) {
                StringUtils.replaceString( "+ ITE.VLRSUBST",
                                           "+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END",
                                           queMovto.getSqlBuf(), true);
            }

            if (!naoConsiderarOutros) {
           	 StringUtils.replaceString( "* VCA.INDITENS",
           			 			"* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END",
           			 			queMovto.getSqlBuf(), true);
            }

            ctx.getBodyElement().addContent( GerenciaHelper.getMovimentos( queMovto, criterio ) );
        } catch (Exception e) {
        	MGEModelException.throwMe( e );
        } finally {
            JdbcWrapper.closeSession( jdbc );
            JapeSession.close( hnd );
        }
    }


    /**
     * Same partner-only pipeline as getEstatisticas, using queMensais.sql and
     * GerenciaHelper.getNegociacoesMensais.
     */
    public void getNegociacoesMensais(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            final Element criterio = XMLUtils.getRequiredChild( ctx.getRequestBody(), "criterio" );

            final BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal( criterio, "codParc" );
            final String usoProd = XMLUtils.getAttributeAsBoolean( criterio, "exibCompFormula" ) ? "*" : "D";
            final boolean somarST = XMLUtils.getAttributeAsBoolean( criterio, "somarST" );
            final boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean( criterio, "naoConsiderarOutros" );


            NativeSql queMensais = new NativeSql( jdbc );
            queMensais.loadSql( this.getClass(), "queMensais.sql" );

            queMensais.appendSql( " AND ITE.USOPROD <> :USOPROD" );
            queMensais.setNamedParameter( "USOPROD", usoProd );


            queMensais.appendSql( " AND TGFCAB.CODPARC = :CODPARC" );
            queMensais.setNamedParameter( "CODPARC", codParc );

            if (somarST) {
                StringUtils.replaceString( "+ ITE.VLRSUBST",
                                           "+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END",
                                           queMensais.getSqlBuf(), true);
            }

            if (!naoConsiderarOutros) {
           	 StringUtils.replaceString( "* VCA.INDITENS",
           			 			"* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END",
           			 			queMensais.getSqlBuf(), true);
            }


            ctx.getBodyElement().addContent( GerenciaHelper.getNegociacoesMensais( queMensais, criterio ) );
        } catch (Exception e) {
        	MGEModelException.throwMe( e );
        } finally {
            JdbcWrapper.closeSession( jdbc );
            JapeSession.close( hnd );
        }
    }


    /**
     * Same two-mode pipeline as getGruposProdutos, using queProd.sql and
     * GerenciaHelper.getProdutos.
     */
    public void getProdutos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            final Element criterio = XMLUtils.getRequiredChild( ctx.getRequestBody(), "criterio" );

            BigDecimal codParc 			= null;
            BigDecimal codGrupoProdIni	= null;
            BigDecimal codGrupoProdFim 	= null;
            final String usoProd = XMLUtils.getAttributeAsBoolean( criterio, "exibCompFormula" ) ? "*" : "D";
            final boolean somarST = XMLUtils.getAttributeAsBoolean( criterio, "somarST" );
            final boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean( criterio, "naoConsiderarOutros" );
            final boolean isGerenciaGruposProdutos = "S".equals( XMLUtils.getAttributeAsString( criterio, "isGerenciaGruposProdutos" ) );

            NativeSql queProd = new NativeSql( jdbc );
            queProd.loadSql( this.getClass(), "queProd.sql" );

            if(!isGerenciaGruposProdutos){
            	codParc = XMLUtils.getRequiredAttributeAsBigDecimal( criterio, "codParc" );
            	queProd.appendSql( " AND TGFCAB.CODPARC = :CODPARC");
                queProd.setNamedParameter( "CODPARC", codParc );
            }else{
            	codGrupoProdIni = XMLUtils.getRequiredAttributeAsBigDecimal( criterio, "codGrupoProdIni" );
            	codGrupoProdFim = XMLUtils.getRequiredAttributeAsBigDecimal( criterio, "codGrupoProdFim" );
            	queProd.appendSql( " AND PRO.CODGRUPOPROD >= :CODINI");
            	queProd.setNamedParameter( "CODINI", codGrupoProdIni );
            	queProd.appendSql( " AND PRO.CODGRUPOPROD <= :CODFIM");
            	queProd.setNamedParameter( "CODFIM", codGrupoProdFim );
            }


            queProd.appendSql( " AND ITE.USOPROD <> :USOPROD" );
            queProd.setNamedParameter( "USOPROD", usoProd );

            if (somarST) {
                StringUtils.replaceString( "+ ITE.VLRSUBST",
                                           "+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END",
                                           queProd.getSqlBuf(), true);
            }

            if (!naoConsiderarOutros) {
           	 StringUtils.replaceString( "* VCA.INDITENS",
           			 			"* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END",
           			 			queProd.getSqlBuf(), true);
            }


            ctx.getBodyElement().addContent( GerenciaHelper.getProdutos( queProd, criterio ) );
        } catch (Exception e) {
        	MGEModelException.throwMe( e );
        } finally {
            JdbcWrapper.closeSession( jdbc );
            JapeSession.close( hnd );
        }
    }

    /**
     * Lists by group range only: no partner filter, no USOPROD filter and no SQL rewrite, so the
     * exibCompFormula, somarST and naoConsiderarOutros attributes are not read.
     */
    public void getProdutosNoGrupo(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            final Element criterio = XMLUtils.getRequiredChild( ctx.getRequestBody(), "criterio" );

            BigDecimal codGrupoProdIni	= null;
            BigDecimal codGrupoProdFim 	= null;

            NativeSql queProdNoGrupo = new NativeSql( jdbc );
            queProdNoGrupo.loadSql( this.getClass(), "queProdNoGrupo.sql" );

            codGrupoProdIni = XMLUtils.getRequiredAttributeAsBigDecimal( criterio, "codGrupoProdIni" );
            codGrupoProdFim = XMLUtils.getRequiredAttributeAsBigDecimal( criterio, "codGrupoProdFim" );
            // The parameters are bound without appending any SQL text, so the loaded
            // queProdNoGrupo.sql is what has to reference :CODINI and :CODFIM.
            queProdNoGrupo.setNamedParameter( "CODINI", codGrupoProdIni );
            queProdNoGrupo.setNamedParameter( "CODFIM", codGrupoProdFim );

            ctx.getBodyElement().addContent( GerenciaHelper.getProdutosNoGrupo( queProdNoGrupo, criterio ) );
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

    /**
     * Builds select fields per seller (CODVEND, APELIDO), has RentabilidadeHelpper turn them into
     * the query text, then applies the partner and USOPROD filters and the same optional rewrites
     * as the other read methods.
     */
    public void getVendedor(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            final Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            final BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal( criterio, "codParc" );
			final String usoProd = XMLUtils.getAttributeAsBoolean( criterio, "exibCompFormula" ) ? "*" : "D";
			final boolean somarST = XMLUtils.getAttributeAsBoolean( criterio, "somarST" );
			final boolean naoConsiderarOutros = XMLUtils.getAttributeAsBoolean( criterio, "naoConsiderarOutros" );

			RentabilidadeHelpper rentabilidade = new RentabilidadeHelpper();
			// Set before parseQueryRentabilidade runs; the fields below reference TGFVEN.APELIDO.
			rentabilidade.setUsarTGFVEN( true );

			StringBuffer campos = new StringBuffer();
			campos.append( ", TGFCAB.CODVEND" );
			campos.append( ", TGFVEN.APELIDO" );
			campos.append( ", MAX(TGFCAB.DTNEG) AS DTULTNEG" );
			// Line value times the GOLSINAL (or GOLMPSINAL when USOPROD is 'M') sign, GOLDEV, and
			// -1 for negative SEQUENCIA, with the sum negated at the end. Example: VLRTOT 100,
			// VLRDESC 10, VLRIPI 5, VLRSUBST 0, INDITENS 1 gives 95; with sign -1, GOLDEV 1 and a
			// positive SEQUENCIA the row contributes -95, and the final -1 reports 95.
			campos.append( ", SUM((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS " )
				.append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END")
					.append( ") * -1 AS SOMAVALOR" );
			// Averages the plain line value and has neither the sign and GOLDEV factors nor the
			// final -1 that SOMAVALOR applies.
			campos.append( ", AVG((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS) AS MEDIAVALOR" );
			// PESOLIQ and PESOBRUTO apply the same sign chain and final -1 as SOMAVALOR, to
			// product weight times QTDNEG.
			campos.append( ", SUM(PRO.PESOLIQ * ITE.QTDNEG " )
				.append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END")
					.append( ") * -1 AS PESOLIQ" );
			campos.append( ", SUM(PRO.PESOBRUTO * ITE.QTDNEG " )
				.append("* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END")
					.append( ") * -1 AS PESOBRUTO" );
			// Divides the signed line value by the header's VLRMOEDA, and rows with VLRMOEDA 0
			// contribute 0 so they are never divided by zero.
			campos.append( ", SUM(case when TGFCAB.VLRMOEDA = 0 then 0 else ((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS " )
				.append( "* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END")
					.append( ") / TGFCAB.VLRMOEDA end) * -1 AS VLRTOTMOEDA" );

			// The select fragments all start with a comma and are passed as one string; the
			// statement text comes from this helper instead of a script file.
			StringBuffer strQueVendedor = rentabilidade.parseQueryRentabilidade(jdbc, campos.toString());
			NativeSql queVendedor = new NativeSql( jdbc );
			queVendedor.appendSql( strQueVendedor.toString() );

			queVendedor.appendSql( " AND ITE.USOPROD <> :USOPROD");
			queVendedor.setNamedParameter("USOPROD", usoProd);

			queVendedor.appendSql( " AND TGFCAB.CODPARC = :CODPARC" );
			queVendedor.setNamedParameter("CODPARC", codParc);

			// The fields built above contain "+ ITE.VLRSUBST" and "* VCA.INDITENS", so when the
			// parsed text carries them, these rewrites change SOMAVALOR, MEDIAVALOR and
			// VLRTOTMOEDA as well as the remaining query.
			if (somarST) {
				StringUtils.replaceString("+ ITE.VLRSUBST", "+ CASE WHEN TGFCAB.TIPMOV IN ('O','C') AND nullValue(TGFTOP.SOMASUBST, 'N') = 'S' THEN ITE.VLRSUBST ELSE 0 END",
									 	  queVendedor.getSqlBuf(), true);
			}

			if (!naoConsiderarOutros) {
				StringUtils.replaceString("* VCA.INDITENS", "* CASE WHEN TGFCAB.TIPMOV IN ('O','C') THEN VCA.INDITENSSEMOUTROS ELSE VCA.INDITENS END",
						queVendedor.getSqlBuf(), true);
			}

			ctx.getBodyElement().addContent(GerenciaHelper.getVendedores(queVendedor, criterio));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

    }

    /**
     * Stores the context that atualizarUltNegociacao needs for its rollback on failure.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
