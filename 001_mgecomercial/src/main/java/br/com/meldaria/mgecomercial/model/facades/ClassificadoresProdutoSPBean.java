/*
 * Adds nodes to, removes nodes from and rebuilds the product-classifier tree, which is stored as
 * organisational structure number 4. Each public method opens a Jape session and, where it reads
 * SQL, a JDBC session; any failure marks the container transaction rollback-only and is rethrown
 * as MGEModelException. Both sessions are closed in finally blocks. The add and read methods share
 * the same node-building logic: each tree node is turned into a "node" XML element. Its
 * description comes from a cached TGFCLA dataset registered under one key. After a deletion,
 * excluirClassificadoresNaEstrutura calls getEstruturaClassificadores so the response carries the
 * refreshed tree.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.EstruturaHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ClassificadoresProdutoSPBean implements SessionBean
{
  /**
   * Structure number that every record created here is filed under: the structure header, its
   * definition, its node-type relation and each node.
   */
  private static final BigDecimal NU_ESTRUTURA_CLASSIFICADORES = BigDecimalUtil.valueOf(4L);

  /**
   * Container context injected by setSessionContext; the catch blocks use it to force rollback, so
   * it must be set before any service method runs.
   */
  private SessionContext sessionContext;

  /**
   * Reads each child of the request's required "nodes" element and creates one NoEstrutura row for
   * it. Each new row is then rendered through EstruturaHelper, and the rendered elements are
   * appended to the response inside a new "nodes" element.
   */
  public void addClassificadorNaEstrutura(ServiceContext ctx)
    throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbcWrapper = null;
    try
    {
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

      hnd = JapeSession.open();
      jdbcWrapper = dwfFacade.getJdbcWrapper();
      jdbcWrapper.openSession();

      // The anonymous builders below can only capture effectively final variables, and jdbcWrapper
      // is reassigned after its null initialisation, so its reference is passed through this
      // holder.
      FinalWrapper<JdbcWrapper> finalJdbcWrapper = new FinalWrapper<>();
      finalJdbcWrapper.setWrapperReference(jdbcWrapper);

      Collection<Element> nodes = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nodes").getChildren();
      Element nodesElem = new Element("nodes");

      for(Element node : nodes)
      {
        // CHAVEREGISTRO is mandatory and is the TGFCLA classifier code; NUNOPAI is optional, and a
        // missing value leaves the parent property null.
        final BigDecimal chaveRegistro = XMLUtils.getRequiredAttributeAsBigDecimal(node, "CHAVEREGISTRO");
        BigDecimal nuNoPai = XMLUtils.getAttributeAsBigDecimal(node, "NUNOPAI");
        // Looked up once per incoming node; a null result aborts the whole request through the
        // catch block, rolling back nodes already created in this call.
        BigDecimal nuInstancia = getNuInstanciaByNomeInst("ClassificacaoProduto", jdbcWrapper);

        if(nuInstancia == null)
          throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00633",
              new IllegalStateException("Não foi encontrada a entidade 'ClassificacaoProduto'!"));

        // The node is tied to the lowest company code in TSIEMP, queried again for each incoming
        // node.
        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch("SELECT MIN(CODEMP) FROM TSIEMP");
        ResultSet rs = pstm.executeQuery();
        if(rs.next())
        {
          BigDecimal codEmp = rs.getBigDecimal(1);
          DynamicVO noEstClassifiVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NoEstrutura");

          noEstClassifiVO.setProperty("NUEST", NU_ESTRUTURA_CLASSIFICADORES);
          noEstClassifiVO.setProperty("NUNOPAI", nuNoPai);
          noEstClassifiVO.setProperty("NUINSTANCIA", nuInstancia);
          noEstClassifiVO.setProperty("CHAVEREGISTRO", chaveRegistro);
          noEstClassifiVO.setProperty("CODEMP", codEmp);

          // A failure here or later goes to the catch block, which rolls back every node created
          // earlier in the same request.
          dwfFacade.createEntity("NoEstrutura", (EntityVO) noEstClassifiVO);

          EstruturaHelper.EstruturaNo estruturaNo = new EstruturaHelper.EstruturaNo();
          // Relies on NUNO being present on this value object after createEntity, because the
          // helper node needs the new key.
          estruturaNo.setNuNo((BigDecimal) noEstClassifiVO.getProperty("NUNO"));
          estruturaNo.setChaveRegistro(chaveRegistro);
          estruturaNo.setCodEmp(codEmp);
          // The level is always sent as zero for a newly added node.
          estruturaNo.setNivel(BigDecimal.ZERO);
          estruturaNo.setNuEst(NU_ESTRUTURA_CLASSIFICADORES);
          estruturaNo.setNuInstancia(nuInstancia);
          estruturaNo.setNuNoPai(nuNoPai);

          // Renders one node. A classifier found in TGFCLA gets its description and key metadata;
          // otherwise the node is blanked into a level-zero placeholder that keeps only NUEST and
          // CODEMP.
          EstruturaHelper.NodeBuilder nodeBuilder = new EstruturaHelper.NodeBuilder() {
            @Override
            public Element buildNode(final EstruturaHelper.EstruturaNo estruturaNo, final BigDecimal nuEst,
                                     final BigDecimal codEmp)
                throws Exception
            {

              Element node = new Element("node");

              if(estruturaNo != null)
              {
                BigDecimal nuInstancia = estruturaNo.getNuInstancia();
                BigDecimal chaveRegistro = estruturaNo.getChaveRegistro();

                node.setAttribute("NUNO", XMLUtils.getStringOrEmpty(estruturaNo.getNuNo()));
                node.setAttribute("NUEST", XMLUtils.getStringOrEmpty(estruturaNo.getNuEst()));
                node.setAttribute("NIVEL", XMLUtils.getStringOrEmpty(estruturaNo.getNivel()));
                node.setAttribute("NUNOPAI", XMLUtils.getStringOrEmpty(estruturaNo.getNuNoPai()));
                node.setAttribute("CODEMP", XMLUtils.getStringOrEmpty(codEmp));
                node.setAttribute("NUINSTANCIA", XMLUtils.getStringOrEmpty(nuInstancia));
                node.setAttribute("CHAVEREGISTRO", XMLUtils.getStringOrEmpty(chaveRegistro));

                // The same cache key is used in getEstruturaClassificadores, so both builders read
                // one shared TGFCLA dataset of code and description.
                String cacheKey = "ClassificadoresProdutoSPBean_TGFCLA_cache";
                InMemoryDataSet mds = InMemoryDataSet.getDataSet(cacheKey,
                    (JdbcWrapper) finalJdbcWrapper.getWrapperReference(), new InMemoryDataSet.DatasetPreparer() {
                      @Override
                      public void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception
                      {
                        sql.appendSql("SELECT CODCLASSIF, DESCRICAO FROM TGFCLA");
                        ds.addObservingTable("TGFCLA");
                      }
                    });

                InMemoryDataSet.Query q = mds.query();
                ResultSet rs = q.filter(new InMemoryDataSet.Filter() {
                  @Override
                  public boolean aceptRow(InMemoryDataSet.Filter.Row r)
                  {
                    // Null codes on either side count as zero. For example, a node with
                    // CHAVEREGISTRO 12 matches the row whose CODCLASSIF is 12, and DESCRICAO is
                    // then taken from that row.
                    BigDecimal chaveAtual = BigDecimalUtil.getValueOrZero(r.asBigDecimal("CODCLASSIF"));

                    return chaveAtual.compareTo(BigDecimalUtil.getValueOrZero(estruturaNo.getChaveRegistro())) == 0;
                  }
                }).exec();

                if(rs.next())
                {
                  node.setAttribute("NOMEINSTANCIA", "ClassificacaoProduto");
                  node.setAttribute("DESCRINSTANCIA", "Classificação do Produto");
                  node.setAttribute("DESCRICAO", XMLUtils.getStringOrEmpty(rs.getString("DESCRICAO")));
                  node.setAttribute("KEYFIELD", "CODCLASSIF");
                }
                else
                {
                  // No matching classifier: the attributes written above are overwritten with
                  // blanks, so the client sees an empty level-zero node.
                  node.setAttribute("NUNO", "");
                  node.setAttribute("NUEST", XMLUtils.getStringOrEmpty(nuEst));
                  node.setAttribute("NIVEL", "0");
                  node.setAttribute("NUNOPAI", "");
                  node.setAttribute("CODEMP", XMLUtils.getStringOrEmpty(codEmp));
                  node.setAttribute("NUINSTANCIA", "");
                  node.setAttribute("CHAVEREGISTRO", "");
                }
              }
              else
              {
                // A null tree node gets the same placeholder attributes as an unmatched
                // classifier.
                node.setAttribute("NUNO", "");
                node.setAttribute("NUEST", XMLUtils.getStringOrEmpty(nuEst));
                node.setAttribute("NIVEL", "0");
                node.setAttribute("NUNOPAI", "");
                node.setAttribute("CODEMP", XMLUtils.getStringOrEmpty(codEmp));
                node.setAttribute("NUINSTANCIA", "");
                node.setAttribute("CHAVEREGISTRO", "");
              }

              return node;
            }
          };

          // The helper receives the prepared EstruturaNo and the builder; the element it returns
          // is what the client gets for this input node.
          Element newNode = EstruturaHelper.getInstance(jdbcWrapper).buildNode(nodeBuilder, estruturaNo,
              NU_ESTRUTURA_CLASSIFICADORES, codEmp);

          nodesElem.addContent(newNode);
        }
        else
        {
          throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00634",
              new IllegalStateException("Deve existir ao menos uma 'Empresa' cadastrada."));
        }
      }

      // The collected elements are attached only after every input node has succeeded.
      ctx.getBodyElement().addContent(nodesElem);
    }
    catch(Exception e)
    {
      // Marks the container transaction rollback-only before rethrowing, so partial inserts or
      // removals are not committed.
      this.sessionContext.setRollbackOnly();
      MGEModelException.throwMe(e);
    }
    finally
    {
      // Runs on both success and failure; the JDBC session is closed only if it was actually
      // obtained.
      JapeSession.close(hnd);
      if(jdbcWrapper != null)
        jdbcWrapper.closeSession();
    }
  }

  /**
   * Removes each requested node by its NUNO and then writes the rebuilt tree into the response.
   */
  public void excluirClassificadoresNaEstrutura(ServiceContext ctx)
    throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbcWrapper = null;
    try
    {
      hnd = JapeSession.open();

      Collection<Element> nodes = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nodes").getChildren();
      for(Element nodeEl : nodes)
      {
        // A node without NUNO is treated as the structure root and cannot be removed; this error
        // also rolls back the nodes removed earlier in the loop.
        BigDecimal nuNo = XMLUtils.getAttributeAsBigDecimal(nodeEl, "NUNO");
        if(nuNo == null)
          throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00665",
              new Exception("Não é possível excluir pasta raiz da estrutura."));

        EntityFacadeFactory.getDWFFacade().removeEntity("NoEstrutura", new Object[] { nuNo });
      }

      // Rebuilds and returns the tree in this same response, opening its own sessions.
      getEstruturaClassificadores(ctx);
    }
    catch(Exception e)
    {
      this.sessionContext.setRollbackOnly();
      MGEModelException.throwMe(e);
    }
    finally
    {
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbcWrapper);
    }
  }

  /**
   * Writes the full classifier tree for structure 4 into the response, creating the structure's
   * header, node definition and type relation the first time it is found missing.
   */
  public void getEstruturaClassificadores(ServiceContext ctx)
    throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbcWrapper = null;
    try
    {
      hnd = JapeSession.open();
      jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbcWrapper.openSession();

      FinalWrapper<JdbcWrapper> finalJdbcWrapper = new FinalWrapper<>();
      finalJdbcWrapper.setWrapperReference(jdbcWrapper);

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      try
      {
        // A FinderException here means structure 4 does not exist yet, and the catch below creates
        // it; any other error propagates to the outer catch.
        dwfFacade.findEntityByPrimaryKey("EstruturaOrganograma", new Object[] { NU_ESTRUTURA_CLASSIFICADORES });
      }
      catch(FinderException e)
      {
        DynamicVO classifiProdVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EstruturaOrganograma");
        classifiProdVO.setProperty("NUEST", NU_ESTRUTURA_CLASSIFICADORES);
        classifiProdVO.setProperty("DESCRICAO", "Classificadores de Produtos");
        classifiProdVO.setProperty("DESCRROOT", "Classificadores");

        dwfFacade.createEntity("EstruturaOrganograma", (EntityVO) classifiProdVO);

        BigDecimal nuInstancia = getNuInstanciaByNomeInst("ClassificacaoProduto", jdbcWrapper);
        if(nuInstancia == null)
          throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00635",
              new IllegalStateException("Não foi encontrada a entidade 'ClassificacaoProduto'!"));

        // Declares the classifier instance as the node type at sequence 1 of the structure.
        DynamicVO defNoEstruturaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("DefinicaoNoEstrutura");
        defNoEstruturaVO.setProperty("NUEST", NU_ESTRUTURA_CLASSIFICADORES);
        defNoEstruturaVO.setProperty("SEQUENCIA", BigDecimal.ONE);
        defNoEstruturaVO.setProperty("NUINSTANCIA", nuInstancia);

        dwfFacade.createEntity("DefinicaoNoEstrutura", (EntityVO) defNoEstruturaVO);

        // The same instance is both parent and child type, so classifier nodes can be nested under
        // other classifier nodes to any depth.
        DynamicVO relacaoTipoNoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("RelacaoTipoNo");
        relacaoTipoNoVO.setProperty("NUEST", NU_ESTRUTURA_CLASSIFICADORES);
        relacaoTipoNoVO.setProperty("NUINSTANCIAPAI", nuInstancia);
        relacaoTipoNoVO.setProperty("NUINSTANCIAFILHA", nuInstancia);

        dwfFacade.createEntity("RelacaoTipoNo", (EntityVO) relacaoTipoNoVO);
      }

      // The tree is built for the lowest company code.
      PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch("SELECT MIN(CODEMP) FROM TSIEMP");
      ResultSet rs = pstm.executeQuery();

      if(rs.next())
      {
        // Same rendering rules as in addClassificadorNaEstrutura: matched classifiers get their
        // description and key metadata, while null or unmatched nodes become blank level-zero
        // placeholders.
        EstruturaHelper.NodeBuilder nodeBuilder = new EstruturaHelper.NodeBuilder() {
          @Override
          public Element buildNode(final EstruturaHelper.EstruturaNo estruturaNo, final BigDecimal nuEst,
                                   final BigDecimal codEmp)
            throws Exception
          {

            Element node = new Element("node");

            if(estruturaNo != null)
            {
              BigDecimal nuInstancia = estruturaNo.getNuInstancia();
              BigDecimal chaveRegistro = estruturaNo.getChaveRegistro();

              node.setAttribute("NUNO", XMLUtils.getStringOrEmpty(estruturaNo.getNuNo()));
              node.setAttribute("NUEST", XMLUtils.getStringOrEmpty(estruturaNo.getNuEst()));
              node.setAttribute("NIVEL", XMLUtils.getStringOrEmpty(estruturaNo.getNivel()));
              node.setAttribute("NUNOPAI", XMLUtils.getStringOrEmpty(estruturaNo.getNuNoPai()));
              node.setAttribute("CODEMP", XMLUtils.getStringOrEmpty(codEmp));
              node.setAttribute("NUINSTANCIA", XMLUtils.getStringOrEmpty(nuInstancia));
              node.setAttribute("CHAVEREGISTRO", XMLUtils.getStringOrEmpty(chaveRegistro));

              String cacheKey = "ClassificadoresProdutoSPBean_TGFCLA_cache";
              InMemoryDataSet mds = InMemoryDataSet.getDataSet(cacheKey,
                  (JdbcWrapper) finalJdbcWrapper.getWrapperReference(), new InMemoryDataSet.DatasetPreparer() {
                    @Override
                    public void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception
                    {
                      sql.appendSql("SELECT CODCLASSIF, DESCRICAO FROM TGFCLA");
                      ds.addObservingTable("TGFCLA");
                    }
                  });

              InMemoryDataSet.Query q = mds.query();
              ResultSet rs = q.filter(new InMemoryDataSet.Filter() {
                @Override
                public boolean aceptRow(InMemoryDataSet.Filter.Row r)
                {
                  BigDecimal chaveAtual = BigDecimalUtil.getValueOrZero(r.asBigDecimal("CODCLASSIF"));

                  return chaveAtual.compareTo(BigDecimalUtil.getValueOrZero(estruturaNo.getChaveRegistro())) == 0;
                }
              }).exec();

              if(rs.next())
              {
                node.setAttribute("NOMEINSTANCIA", "ClassificacaoProduto");
                node.setAttribute("DESCRINSTANCIA", "Classificação do Produto");
                node.setAttribute("DESCRICAO", XMLUtils.getStringOrEmpty(rs.getString("DESCRICAO")));
                node.setAttribute("KEYFIELD", "CODCLASSIF");
              }
              else
              {
                node.setAttribute("NUNO", "");
                node.setAttribute("NUEST", XMLUtils.getStringOrEmpty(nuEst));
                node.setAttribute("NIVEL", "0");
                node.setAttribute("NUNOPAI", "");
                node.setAttribute("CODEMP", XMLUtils.getStringOrEmpty(codEmp));
                node.setAttribute("NUINSTANCIA", "");
                node.setAttribute("CHAVEREGISTRO", "");
              }
            }
            else
            {
              node.setAttribute("NUNO", "");
              node.setAttribute("NUEST", XMLUtils.getStringOrEmpty(nuEst));
              node.setAttribute("NIVEL", "0");
              node.setAttribute("NUNOPAI", "");
              node.setAttribute("CODEMP", XMLUtils.getStringOrEmpty(codEmp));
              node.setAttribute("NUINSTANCIA", "");
              node.setAttribute("CHAVEREGISTRO", "");
            }

            return node;
          }
        };

        // The helper walks structure 4 for the chosen company and calls nodeBuilder for each node,
        // returning the root element sent to the client.
        Element root = EstruturaHelper.getInstance(jdbcWrapper).buildEstrutura(NU_ESTRUTURA_CLASSIFICADORES,
            rs.getBigDecimal(1), nodeBuilder);
        ctx.getBodyElement().addContent(root);
      }
      else
      {
        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00636",
            new IllegalStateException("Deve existir ao menos uma 'Empresa' cadastrada."));
      }
    }
    catch(Exception e)
    {
      this.sessionContext.setRollbackOnly();
      MGEModelException.throwMe(e);
    }
    finally
    {
      JapeSession.close(hnd);
      if(jdbcWrapper != null)
        jdbcWrapper.closeSession();
    }
  }

  /**
   * Runs the TDDINS query and returns NUINSTANCIA from the first row, or null when no row matches,
   * which callers turn into a registered error.
   */
  private BigDecimal getNuInstanciaByNomeInst(String nomeInstancia, JdbcWrapper jdbcWrapper)
    throws Exception
  {
    StringBuffer sql = new StringBuffer();
    sql.append(" SELECT");
    sql.append(" \tINS.NUINSTANCIA");
    sql.append(" FROM");
    sql.append(" \tTDDINS INS");
    sql.append(" WHERE");
    sql.append(" \tINS.NOMEINSTANCIA = ?");

    PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
    pstm.setString(1, "ClassificacaoProduto");

    ResultSet rs = pstm.executeQuery();

    BigDecimal nuInstancia = null;
    if(rs.next())
      nuInstancia = rs.getBigDecimal(1);

    return nuInstancia;
  }

  /**
   * No resources are held between calls, so the lifecycle callbacks are empty.
   */
  public void ejbActivate() throws EJBException, RemoteException {}

  public void ejbPassivate() throws EJBException, RemoteException {}

  public void ejbRemove() throws EJBException, RemoteException {}

  /**
   * Stores the container context; it is needed for rollback in every service method.
   */
  @Override
  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
  {
    this.sessionContext = ctx;
  }
}
