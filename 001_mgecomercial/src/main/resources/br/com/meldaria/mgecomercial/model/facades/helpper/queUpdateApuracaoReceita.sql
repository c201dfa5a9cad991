UPDATE TGFARM ARM
SET VLRTOTRECMENINT = COALESCE(ARM.VLRTOTRECMENINT, 0) + (SELECT COALESCE(SUM(CASE WHEN NAR.TIPMOV = 'D' THEN -1 ELSE 1 END * NAR.VLRTOTRECINT), 0)
                                                         FROM TGFNARM NAR
                                                         WHERE NAR.NUAPURACAO = ARM.NUAPURACAO
                                                           AND NAR.STATUS = :STATUS
                                                           /*APURAR_POR_NOTA AND NAR.NUNOTA = :NUNOTA */),
    VLRTOTRECMENEXT = COALESCE(ARM.VLRTOTRECMENEXT, 0) + (SELECT COALESCE(SUM(CASE WHEN NAR.TIPMOV = 'D' THEN -1 ELSE 1 END * NAR.VLRTOTRECEXT), 0)
                                                         FROM TGFNARM NAR
                                                         WHERE NAR.NUAPURACAO = ARM.NUAPURACAO
                                                           AND NAR.STATUS = :STATUS
                                                           /*APURAR_POR_NOTA AND NAR.NUNOTA = :NUNOTA */)
WHERE ARM.NUAPURACAO = :NUAPURACAO
