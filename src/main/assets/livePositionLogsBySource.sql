select id
from {prefix}PositionLog
where uploadDatetime is null
and source = '{source}'
order by id {sortOrder}
