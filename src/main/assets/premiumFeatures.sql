select id, name, description
from (
 select id, name, description
 from {prefix}PremiumFeature
 order by id
)
{orderingTerm}
limit max({high} - {low} + 1, 0) offset {low}
